/*
 * One timed slot of a schedule: its day, its time, an enabled flag, the main AC settings and a
 * swing value. The parser creates an entry, fills it from key/value maps through applyMain and
 * applySwing, sets the time, then adds it under key().
 */
package jp.co.peldarel.dknetlib.a.a.schedule;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.a.a.state.ControlValues;
import jp.co.peldarel.dknetlib.a.a.state.ValueHolder;

/**
 * A single timed entry of a schedule: day, time and the AC settings to apply.
 */
public final class ScheduleEntry {
    public boolean enabled;
    public DayOfWeek day = DayOfWeek.Unknown;
    public ScheduleTime time;
    public ControlValues settings;
    public ValueHolder swing;

    public ScheduleEntry(DayOfWeek day) {
        this.enabled = false;
        this.day = day;
        this.time = new ScheduleTime();
        this.settings = new ControlValues();
        this.swing = new ValueHolder();
    }

    /**
     * Shallow copy: time, settings and swing are the same objects as in other, so editing one
     * entry's time or settings changes both.
     */
    public ScheduleEntry(ScheduleEntry other) {
        this.enabled = other.enabled;
        this.day = other.day;
        this.time = other.time;
        this.settings = other.settings;
        this.swing = other.swing;
    }

    public final String key() {
        return day.toString() + "_" + time.toString();
    }

    /**
     * Takes minutes since midnight, e.g. 450 gives hour 7 and minute 30. There is no range check,
     * so 1500 gives hour 25.
     */
    public final void setTime(int value) {
        time.hour = (value / 60);
        time.minute = (value % 60);

        new StringBuilder("Hour : Minute / ").append(time.hour).append(" : ").append(time.minute);
    }

    /**
     * Applies only the keys present in the map; absent keys keep their current values. A key
     * present with a null value throws NullPointerException. A non-numeric value throws
     * NumberFormatException.
     */
    public final void applyMain(HashMap<String, String> hashMap) {
        final String tokenOff = "----";
        if (hashMap.containsKey("pow")) {
            // Only "1" turns power on; any other value turns it off.
            settings.power = hashMap.get("pow").equals("1");
        }
        if (hashMap.containsKey("mod")) {
            settings.mode = Integer.parseInt(hashMap.get("mod"));
        }
        if (hashMap.containsKey("tmp")) {
            if (!tokenOff.equals(hashMap.get("tmp"))) {
                settings.setTemp = Integer.parseInt(hashMap.get("tmp"));
            } else {
                // "----" carries no temperature
                settings.setTemp = -9;
            }
        }
        if (hashMap.containsKey("hum")) {
            settings.humidity = Integer.parseInt(hashMap.get("hum"));
        }
        if (hashMap.containsKey("fr")) {
            settings.fanRate = Integer.parseInt(hashMap.get("fr"));
        }
        if (hashMap.containsKey("fd")) {
            settings.airflowDirection = Integer.parseInt(hashMap.get("fd"));
        }
    }

    /**
     * Same rules as applyMain: absent keys are left alone, and only "1" enables swing.
     */
    public final void applySwing(HashMap<String, String> hashMap) {
        if (hashMap.containsKey("sppow")) {
            swing.enabled = hashMap.get("sppow").equals("1");
        }
        if (hashMap.containsKey("spmod")) {
            swing.value = Integer.parseInt(hashMap.get("spmod"));
        }
    }
}
