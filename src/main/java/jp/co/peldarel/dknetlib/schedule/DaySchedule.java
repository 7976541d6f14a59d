/*
 * Keeps an index and a growable list of slots addressed by position.
 */
package jp.co.peldarel.dknetlib.schedule;

import java.util.ArrayList;

/*
 * DaySchedule  --  an indexed list of schedule slots
 */
public final class DaySchedule {
    private int index;
    private ArrayList<ScheduleSlot> slots = new ArrayList<>();
    public DaySchedule(int index) {
        this.index = index;
    }
    public final ScheduleSlot getFirst() {
        return slots.get(0);
    }
    public final ScheduleSlot getSecond() {
        return slots.get(1);
    }
    /**
     * Replaces an existing slot, or appends when where equals the size. A larger where throws
     * IndexOutOfBoundsException, as do getFirst and getSecond when there are too few slots.
     */
    public final void setAt(int where, ScheduleSlot slot) {
        if (slots.size() > where) {
            slots.set(where, slot);
        } else {
            slots.add(where, slot);
        }
    }
}
