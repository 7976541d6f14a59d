/*
 * Message holding up to three day schedules, one per ScheduleLevel; copyFrom merges another
 * config's schedules into this one through setSchedule.
 */
package jp.co.peldarel.dknetlib.schedule;

import jp.co.peldarel.dknetlib.info.Result;
import jp.co.peldarel.dknetlib.info.impl.Message2;

/*
 * ScheduleConfig  --  holds three day schedules, one per schedule level
 */
public final class ScheduleConfig extends Message2 {
    private final String className = getClass().getName();
    public DaySchedule primary;
    public DaySchedule secondary;
    public DaySchedule tertiary;
    @Override
    public final void copyFrom(Result other) {
        // The cast requires a ScheduleConfig or it throws ClassCastException, and null throws
        // NullPointerException. Only non-null schedules overwrite, so a level the other leaves
        // unset keeps its value here. The DaySchedule objects are shared, not copied.
        ScheduleConfig that = (ScheduleConfig) other;
        if (that.primary != null) {
            setSchedule(ScheduleLevel.PRIMARY, that.primary);
        }
        if (that.secondary != null) {
            setSchedule(ScheduleLevel.SECONDARY, that.secondary);
        }
        if (that.tertiary != null) {
            setSchedule(ScheduleLevel.TERTIARY, that.tertiary);
        }
    }
    /**
     * An index that matches no level leaves all three schedules unchanged.
     */
    public final void setSchedule(int index, DaySchedule schedule) {
        switch (index) {
            case ScheduleLevel.PRIMARY:
                this.primary = schedule;
                break;
            case ScheduleLevel.SECONDARY:
                this.secondary = schedule;
                break;
            case ScheduleLevel.TERTIARY:
                this.tertiary = schedule;
                break;
        }
    }
}
