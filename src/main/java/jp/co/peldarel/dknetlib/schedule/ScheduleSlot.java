package jp.co.peldarel.dknetlib.schedule;

/*
 * ScheduleSlot  --  a slot with a value, a start and an end
 */
public final class ScheduleSlot {
    private int value;
    public MinuteSum start;
    public MinuteSum end;
    /**
     * Start and end are kept by reference, so later changes to them show here.
     */
    public ScheduleSlot(int value, MinuteSum start, MinuteSum end) {
        this.value = value;
        this.start = start;
        this.end = end;
    }
}
