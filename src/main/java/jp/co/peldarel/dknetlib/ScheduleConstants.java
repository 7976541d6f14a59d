/*
 * Fixed, unmodifiable lists of schedule keys; any write to them throws
 * UnsupportedOperationException.
 */
package jp.co.peldarel.dknetlib;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.co.peldarel.dknetlib.a.a.schedule.DayOfWeek;

public class ScheduleConstants {
    public static final List<String> scheduleNames;

    /**
     * Sunday first. weekdayAbbreviations uses the same order, so one index serves both lists.
     */
    public static final List<DayOfWeek> weekdays;

    public static final List<String> weekdayAbbreviations;

    /**
     * Seven index strings, which are not consecutive after "5".
     */
    public static final List<String> scheduleIndexes;

    static {
        scheduleNames = Collections.unmodifiableList(Arrays.asList("scdl1_name", "scdl2_name", "scdl3_name"));
        weekdays = Collections.unmodifiableList(
                Arrays.asList(DayOfWeek.Sun, DayOfWeek.Mon, DayOfWeek.Tue, DayOfWeek.Wed, DayOfWeek.Thu, DayOfWeek.Fri, DayOfWeek.Sat));
        weekdayAbbreviations = Collections.unmodifiableList(Arrays.asList("su", "mo", "tu", "we", "th", "fr", "sa"));
        scheduleIndexes = Collections.unmodifiableList(Arrays.asList("1", "2", "3", "4", "5", "10", "11"));
    }
}
