package jp.co.peldarel.dknetlib.schedule;

/*
 * ScheduleLevel  --  the three power-use series of a ScheduleConfig: day, week and year
 */
public final class ScheduleLevel {
    public static final int PRIMARY = 0;
    public static final int SECONDARY = 1;
    public static final int TERTIARY = 2;

    public static final int DAY = PRIMARY;
    public static final int WEEK = SECONDARY;
    public static final int YEAR = TERTIARY;

    private ScheduleLevel() {
    }
}
