/*
 * Hour and minute of a schedule slot.
 */
package jp.co.peldarel.dknetlib.a.a.schedule;

public final class ScheduleTime {
    public int hour;
    public int minute;

    public final int toMinutes() {
        return ((hour * 60) + minute);
    }

    @Override
    public final String toString() {
        // Zero-pads both parts, e.g. 7:05 gives "07:05", the form used in entry keys.
        return String.format("%02d:%02d", hour, minute);
    }
}
