/*
 * Converts a unit's demand settings between the flat string map held by its DKDemandSetting
 * listener and per-day TreeMaps of DemandEntry keyed by start time. Keys start with a two-letter
 * day prefix: "<day>c" holds the entry count, and "<day><n>_t", "<day><n>_en" and "<day><n>_p"
 * hold the n-th entry's time, enabled flag and duration, with n counting from 1. The constructor
 * reads the counts and loadSchedules() builds schedules. addSchedule() adds entries for chosen
 * days, and toSettingsMap() writes the whole week back in the same layout.
 */
package jp.co.peldarel.wwapp.view.demand;

import ao.peldarel.remoapp.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

import jp.co.peldarel.dknetlib.ScheduleConstants;
import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.impl.MessageType;
import jp.co.peldarel.dknetlib.demand.DemandEntry;
import jp.co.peldarel.dknetlib.demand.TimeOfDay;
import jp.co.peldarel.dknetlib.a.a.schedule.DayOfWeek;
import jp.co.peldarel.dknetlib.convert.DeviceNode;

public final class DemandSettings {

    /**
     * Per-day counts read from the "<day>c" keys; addSchedule() increments them, but
     * toSettingsMap() writes map sizes instead.
     */
    int monCount, tueCount, wedCount, thuCount, friCount, satCount, sunCount;
    HashMap<String, String> settingsMap;
    HashMap<DayOfWeek, TreeMap<Integer, DemandEntry>> schedules = new HashMap<DayOfWeek, TreeMap<Integer, DemandEntry>>();
    HashMap<DayOfWeek, String> dayKeys = new HashMap<DayOfWeek, String>();
    HashMap<DayOfWeek, String> completedKeys = new HashMap<DayOfWeek, String>();
    MainActivity activity;

    public DemandSettings(MainActivity context, DeviceNode unit) {
        activity = context;

        // current demand settings of the unit
        settingsMap = DeviceSession.getListenerRegistry().findListener(unit, MessageType.DKDemandSetting).getValues();

        dayKeys.put(DayOfWeek.Sun, "su"); dayKeys.put(DayOfWeek.Mon, "mo");
        dayKeys.put(DayOfWeek.Tue, "tu"); dayKeys.put(DayOfWeek.Wed, "we");
        dayKeys.put(DayOfWeek.Thu, "th"); dayKeys.put(DayOfWeek.Fri, "fr");
        dayKeys.put(DayOfWeek.Sat, "sa");

        completedKeys.put(DayOfWeek.Sun, "suc"); completedKeys.put(DayOfWeek.Mon, "moc");
        completedKeys.put(DayOfWeek.Tue, "tuc"); completedKeys.put(DayOfWeek.Wed, "wec");
        completedKeys.put(DayOfWeek.Thu, "thc"); completedKeys.put(DayOfWeek.Fri, "frc");
        completedKeys.put(DayOfWeek.Sat, "sac");

        // Integer.parseInt throws NumberFormatException on a missing (null) or non-numeric count,
        // so the constructor fails on an incomplete map.
        monCount = Integer.parseInt(settingsMap.get("moc"));
        tueCount = Integer.parseInt(settingsMap.get("tuc"));
        wedCount = Integer.parseInt(settingsMap.get("wec"));
        thuCount = Integer.parseInt(settingsMap.get("thc"));
        friCount = Integer.parseInt(settingsMap.get("frc"));
        satCount = Integer.parseInt(settingsMap.get("sac"));
        sunCount = Integer.parseInt(settingsMap.get("suc"));

        loadSchedules();
    }

    private void loadSchedules() {
        for (DayOfWeek day : ScheduleConstants.weekdays) {
            // A day with count 0 gets no map, and toSettingsMap() writes it back as count "0".
            if (countFor(day) > 0) {
                TreeMap<Integer, DemandEntry> scheduleMap = new TreeMap<Integer, DemandEntry>();
                for (int i = 0; i < countFor(day); i++) {
                    DemandEntry entry = new DemandEntry();
                    // The second Monday entry, for example, reads "mo2_t", "mo2_en" and "mo2_p".
                    String time = settingsMap.get(dayKeys.get(day) + (i + 1) + "_t");
                    int intTime = Integer.parseInt(time);
                    TimeOfDay tod = new TimeOfDay(intTime);
                    // An invalid time skips the entry, so a day's map can hold fewer entries than
                    // its count.
                    if (tod.isValid()) {
                        entry.time = tod;
                    } else continue;

                    String enabled = settingsMap.get(dayKeys.get(day) + (i + 1) + "_en");
                    // Any value other than "1" disables the entry; a missing key (null) makes the
                    // string switch throw NullPointerException.
                    switch (enabled) {
                        case "1": entry.enabled = true; break;
                        case "0":
                        default: entry.enabled = false;
                    }
                    String duration = settingsMap.get(dayKeys.get(day) + (i + 1) + "_p");
                    entry.duration = Integer.parseInt(duration);

                    String state = dayKeys.get(day);
                    entry.setState(state);

                    // Keyed by the raw time, so two entries with the same time leave only the
                    // later one.
                    scheduleMap.put(intTime, entry);
                }
                schedules.put(day, scheduleMap);
            }
        }
    }

    /**
     * Returns the stored count field, not the size of that day's map.
     */
    final int countFor(DayOfWeek day) {
        int count;
        switch (day) {
            case Sun: count = sunCount;
                break;
            case Mon: count = monCount;
                break;
            case Tue: count = tueCount;
                break;
            case Wed: count = wedCount;
                break;
            case Thu: count = thuCount;
                break;
            case Fri: count = friCount;
                break;
            case Sat: count = satCount;
                break;
            default: count = sunCount;
        }
        return count;
    }

    final HashMap<String, String> toSettingsMap() {
        HashMap<String, String> schedData = new HashMap<String, String>();
        for (DayOfWeek dayKey : ScheduleConstants.weekdays) {
            if (schedules.containsKey(dayKey)) {
                TreeMap<Integer, DemandEntry> scheduleMap = schedules.get(dayKey);
                // TreeMap keys come out in ascending order, so each day's entries are renumbered
                // by time: times 900 and 700 become entry 1 = 700 and entry 2 = 900.
                ArrayList<Integer> timeKeys = new ArrayList<Integer>(scheduleMap.keySet());
                // The count written is the map size, not the count field.
                schedData.put(completedKeys.get(dayKey), String.valueOf(timeKeys.size()));
                for (int i = 0; i < timeKeys.size(); i++) {
                    int time = timeKeys.get(i);
                    String duration = String.valueOf(scheduleMap.get(time).duration);
                    String enabled = scheduleMap.get(time).enabled ? "1" : "0";
                    String enKey = dayKeys.get(dayKey) + (i + 1) + "_en";
                    String timeKey = dayKeys.get(dayKey) + (i + 1) + "_t";
                    String durKey = dayKeys.get(dayKey) + (i + 1) + "_p";
                    schedData.put(enKey, enabled);
                    schedData.put(timeKey, String.valueOf(time));
                    schedData.put(durKey, duration);
                }
            } else schedData.put(completedKeys.get(dayKey), "0");
        }
        return schedData;
    }

    /**
     * For each listed day, gets or creates its map, increments that day's count and stores an
     * enabled entry under the given time.
     */
    final void addSchedule(int time, int duration, ArrayList<DayOfWeek> weekDays) {
        for (DayOfWeek day : weekDays) {
            TreeMap<Integer, DemandEntry> scheduleMap;
            if (schedules.containsKey(day)) {
                scheduleMap = schedules.get(day);
            } else {
                scheduleMap = new TreeMap<Integer, DemandEntry>();
                schedules.put(day, scheduleMap);
            }
            switch (day) {
                case Sun: sunCount ++;
                    break;
                case Mon: monCount ++;
                    break;
                case Tue: tueCount ++;
                    break;
                case Wed: wedCount ++;
                    break;
                case Thu: thuCount ++;
                    break;
                case Fri: friCount ++;
                    break;
                case Sat: satCount ++;
                    break;
            }
            DemandEntry entry = new DemandEntry();
            // An invalid time leaves entry.time unset, but the entry is still stored under the raw
            // time key.
            TimeOfDay tod = new TimeOfDay(time);
            if (tod.isValid()) {
                entry.time = tod;
            }
            entry.enabled = true;
            entry.duration = duration;
            entry.setState(dayKeys.get(day));
            // An existing entry at the same time is replaced, while the count field has already
            // been incremented.
            scheduleMap.put(time, entry);
        }
    }

}
