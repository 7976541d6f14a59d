/*
 * Splits a count of minutes in the day into hour and minute: 754 gives 12 and 34, printed as
 * "1234".
 */
package jp.co.peldarel.dknetlib.demand;

public final class TimeOfDay {
    public int hour;
    public int minute;
    public TimeOfDay(int code) {
        this.hour = code / 60;
        this.minute = code % 60;
    }
    /**
     * Valid only for totals from 0 to 1439, the minutes in one day.
     */
    public final boolean isValid() {
        final int x = hour * 60 + minute;
        if (x < 0) return false;
        if (x >= 1440) return false;
        return true;
    }
    @Override
    public final String toString() {
        return String.format("%02d%02d", hour, minute);
    }
}
