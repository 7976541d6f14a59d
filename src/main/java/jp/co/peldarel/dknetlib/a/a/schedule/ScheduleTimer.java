/*
 * Holds the AC's schedule timer setting: an on/off flag, the active schedule number, the slots per
 * day and three DaySchedule slots. copyFrom reads the global keys from a result and stores the
 * result's parameter string as "SCDL" plus its target. It then reparses each stored non-empty
 * SCDL1 to SCDL3 string with parseEntry. parseEntry loads the string into the shared values map
 * through parseParams and reads per-day slot keys to build the DaySchedule.
 */
package jp.co.peldarel.dknetlib.a.a.schedule;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import jp.co.peldarel.dknetlib.ScheduleConstants;
import jp.co.peldarel.dknetlib.info.Result;
import jp.co.peldarel.dknetlib.info.impl.Message2;
import jp.co.peldarel.dknetlib.info.impl.MessageType;

/**
 * Schedule timer setting of the AC, holding up to three schedules ("SCDL1" to "SCDL3").
 */
public final class ScheduleTimer extends Message2 {

    private int unitIndex;
    private String unitName;
    public boolean enabled;
    /**
     * Both counters keep these defaults until the constructor or copyFrom sets them.
     */
    public int activeNo = 0;
    public int perDay = 6;

    /**
     * Index 0 to 2 holds schedules SCDL1 to SCDL3.
     */
    public ArrayList<DaySchedule> entries;

    // Constructor

    public ScheduleTimer(int index, String name, int active, int perDay, boolean onOff) {
        this.type = MessageType.DKScheduleTimerSetting;

        this.unitIndex = index;
        this.unitName = name;
        this.activeNo = active;
        this.perDay = perDay;
        this.enabled = onOff;

        // The anonymous list subclass fills three placeholder schedules up front, so the set calls
        // at indexes 0 to 2 in copyFrom always have a slot to replace.
        this.entries = new ArrayList<DaySchedule>() {
            {
                add(new DaySchedule(0, "", ScheduleFormat.V1));
                add(new DaySchedule(0, "", ScheduleFormat.V1));
                add(new DaySchedule(0, "", ScheduleFormat.V1));
            }
        };
    }

    // Parsing

    private DaySchedule parseEntry(String input) {
        // The base class loads input into this.values; every lookup below reads from there.
        super.parseParams(input);

        // Defaults to schedule 1 when "target" is missing or not a number.
        int target = 1;
        try {
            target = Integer.parseInt(this.values.get("target"));
        } catch (NumberFormatException | NullPointerException ignored) {
        }

        String name = "";
        try {
            // target minus one indexes scheduleNames, so target 1 reads the first name key. If the
            // lookup yields null, the name stays "".
            name = URLDecoder.decode(this.values.get(
                    ScheduleConstants.scheduleNames.get(target - 1)), "UTF-8");
        } catch (UnsupportedEncodingException | NullPointerException ignored) {
        }

        // A missing "format" key gives null and therefore LEGACY.
        int format = ScheduleFormat.parse(this.values.get("format"));

        DaySchedule entry = new DaySchedule(target, name, format);

        // Group by day and loop through the numbered slots of each day
        for (int index = 0; index < 7; ++index) {
            // Per-day keys are built from this abbreviation: the slot count is the abbreviation
            // plus "c", and slot fields are the abbreviation, a 1-based slot number, then a
            // suffix. For example, the time of the second slot of the day with abbreviation "mo"
            // is read from "mo2_time".
            String dayKey = ScheduleConstants.weekdayAbbreviations.get(index);

            // Get count of slots set up for the day
            int count = 0;
            try {
                // A missing count passes null to parseInt, which throws NumberFormatException. The
                // count then stays 0 and the day is skipped.
                count = Integer.parseInt(this.values.get(dayKey + "c"));
            } catch (NumberFormatException ignored) {
            }

            for (int iEntry = 0; iEntry < count; iEntry++) {
                try {
                    // Each slot has its own try block, so a missing or non-numeric enabled flag,
                    // power value, number or time drops only that slot.
                    ScheduleEntry podo = new ScheduleEntry(DayOfWeek.fromCode(dayKey));

                    boolean enabled = true;
                    // A missing "_en" key throws NullPointerException here and drops the slot. Any
                    // value other than "1" leaves the slot disabled.
                    if (this.values.get(dayKey + String.valueOf(iEntry + 1) + "_en").equals("1")) {
                        enabled = true;
                    } else {
                        enabled = false;
                    }
                    podo.enabled = enabled;

                    // Apply settings for main unit
                    HashMap<String, String> uh = new HashMap<>();
                    // Keys without a value are left out below, so applyMain keeps its defaults for
                    // them. A missing pow still skips the slot.
                    uh.put("pow", this.values.get(dayKey + String.valueOf(iEntry + 1) + "_pow"));
                    uh.put("mod", this.values.get(dayKey + String.valueOf(iEntry + 1) + "_mod"));
                    uh.put("tmp", this.values.get(dayKey + String.valueOf(iEntry + 1) + "_tmp"));
                    uh.put("fr", this.values.get(dayKey + String.valueOf(iEntry + 1) + "_fr"));
                    uh.put("fd", this.values.get(dayKey + String.valueOf(iEntry + 1) + "_fd"));
                    uh.put("hum", this.values.get(dayKey + String.valueOf(iEntry + 1) + "_hum"));
                    uh.entrySet().removeIf(e -> e.getValue() == null && !e.getKey().equals("pow"));
                    podo.applyMain(uh);

                    // Apply "spmod"/"sppow" settings
                    HashMap<String, String> uj = new HashMap<>();
                    uj.put("spmod", this.values.get(dayKey + String.valueOf(iEntry + 1) + "_spmod"));
                    uj.put("sppow", this.values.get(dayKey + String.valueOf(iEntry + 1) + "_sppow"));
                    // Null swing values are dropped, so a slot without swing keys keeps the
                    // ValueHolder defaults of disabled and 0.
                    uj.values().removeIf(v -> v == null);
                    podo.applySwing(uj);

                    // The time must be set before addEntry, because addEntry computes the key from
                    // it. Otherwise every slot would be keyed at 00:00. For example, "450" gives
                    // 07:30.
                    podo.setTime(Integer.parseInt(this.values.get(dayKey + String.valueOf(iEntry + 1) + "_time")));

                    // A slot with the same day and time as an earlier one replaces it.
                    entry.addEntry(podo);
                } catch (NullPointerException | NumberFormatException ignored) {
                }
            }
        }
        return entry;
    }

    // Reexposure to public

    public final DaySchedule getEntry(int day) {
        // The argument indexes the three-schedule list, 0 to 2. Any other value throws
        // IndexOutOfBoundsException.
        return entries.get(day);
    }

    // Serializing

    @Override
    public final void copyFrom(Result result) {
        // A null result leaves every field unchanged.
        if (result == null) return;

        super.copyFrom(result);

        this.type = result.getType();

        try {
            // On a missing or non-numeric value, activeNo keeps its current value; perDay below
            // does the same.
            activeNo = Integer.parseInt(this.values.get("active_no"));
        } catch (NumberFormatException | NullPointerException ignored) {
        }

        try {
            perDay = Integer.parseInt(this.values.get("scdl_per_day"));
        } catch (NumberFormatException | NullPointerException ignored) {
        }

        try {
            // Only the exact value "0" turns the timer off. Any other value turns it on, and a
            // missing key leaves the flag unchanged.
            if (this.values.get("en_scdltimer").equals("0")) {
                enabled = false;
            } else {
                enabled = true;
            }
        } catch (NullPointerException ignored) {
        }

        // The result must be a Message2 or the cast throws ClassCastException. A target of "2"
        // stores the string under "SCDL2". A missing target gives the key "SCDLnull", which the
        // checks below never read.
        this.values.put("SCDL" + result.getValues().get("target"), ((Message2) result).toParamString());

        // Parse the stored schedules into the list
        if (this.values.containsKey("SCDL1") && !this.values.get("SCDL1").equals("")) {
            DaySchedule des1 = parseEntry(this.values.get("SCDL1"));
            this.entries.set(0, des1);
        }
        if (this.values.containsKey("SCDL2") && !this.values.get("SCDL2").equals("")) {
            DaySchedule des2 = parseEntry(this.values.get("SCDL2"));
            this.entries.set(1, des2);
        }
        if (this.values.containsKey("SCDL3") && !this.values.get("SCDL3").equals("")) {
            DaySchedule des3 = parseEntry(this.values.get("SCDL3"));
            this.entries.set(2, des3);
        }
    }
}
