/*
 * Mutable record of one demand entry; setState turns a text code into a DayOfWeek, which starts as
 * Unknown.
 */
package jp.co.peldarel.dknetlib.demand;

import jp.co.peldarel.dknetlib.a.a.schedule.DayOfWeek;

public final class DemandEntry {
    public boolean enabled = false;
    public int duration;
    public DayOfWeek state = DayOfWeek.Unknown;
    public TimeOfDay time;
    public final void setState(String code) {
        state = DayOfWeek.fromCode(code);
    }
}
