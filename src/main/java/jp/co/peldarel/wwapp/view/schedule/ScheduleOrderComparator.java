/*
 * Orders schedule entries by their time in minutes, so that Collections.sort can lay out a day's
 * entries earliest first.
 */
package jp.co.peldarel.wwapp.view.schedule;

import java.io.Serializable;
import java.util.Comparator;

import jp.co.peldarel.dknetlib.a.a.schedule.ScheduleEntry;
import jp.co.peldarel.dknetlib.a.a.schedule.ScheduleTime;

/**
 * Compares schedule entries by time
 *
 */
public final class ScheduleOrderComparator implements Serializable, Comparator {
        @Override
        public final int compare(Object a, Object b) {

            // Both arguments must be ScheduleEntry objects or the casts throw ClassCastException.
            // Entries with equal times keep their relative order because Collections.sort is
            // stable.
            ScheduleTime aEntryTime = ((ScheduleEntry) a).time;
            ScheduleTime bEntryTime = ((ScheduleEntry) b).time;

            // Orders by toMinutes(), earliest first. Equal times return 0.
            return aEntryTime.toMinutes() > bEntryTime.toMinutes() ? 1
                    : (aEntryTime.toMinutes() < bEntryTime.toMinutes() ? -1 : 0);
        }
    }
