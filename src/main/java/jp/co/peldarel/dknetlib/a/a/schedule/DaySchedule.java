/*
 * Holds one schedule's slot number, name and format together with its entries. addEntry files each
 * entry under its day-and-time key, and the read methods scan or look up that map. ScheduleTimer
 * builds one DaySchedule for each schedule string it parses.
 */
package jp.co.peldarel.dknetlib.a.a.schedule;

import java.util.ArrayList;
import java.util.HashMap;

import jp.co.peldarel.dknetlib.info.impl.Message2;
import jp.co.peldarel.dknetlib.info.impl.MessageType;

/**
 * Holds schedule-specific parameters and offers functions to manipulate the collection of single days in it
 */
public final class DaySchedule extends Message2 {

    public int slot;
    public String name;
    public int format;
    public HashMap<String, ScheduleEntry> entries;

    public DaySchedule(int slot, String name, int format) {
        this.type = MessageType.DKScheduleTimerSetting;
        this.slot = slot;
        this.name = name;
        this.format = format;

        this.entries = new HashMap<>();
    }

    /**
     * Copy constructor; the type is set again here rather than copied from other.
     */
    public DaySchedule(DaySchedule other) {
        this.type = MessageType.DKScheduleTimerSetting;
        this.slot = other.slot;
        this.name = other.name;
        this.format = other.format;

        // Only the map is new. The ScheduleEntry objects are shared with other, so changing an
        // entry through either schedule shows in both.
        this.entries = new HashMap<>(other.entries);
    }

    // Read - Filters

    // Get all the entries for specific day
    public final ArrayList getEntriesFor(DayOfWeek day) {
        // Returns a raw list in the map's iteration order, not sorted by time, and an empty list
        // when the day has no entries.
        ArrayList splice = new ArrayList<>();
        for (ScheduleEntry ree : this.entries.values()) {
            if (ree.day.equals(day)) {
                splice.add(ree);
            }
        }
        return splice;
    }

    public final void addEntry(ScheduleEntry ent) {
        // The key is taken when the entry is added, e.g. "Mon_07:30". A later entry with the same
        // day and time replaces this one, and changing the entry's time afterwards does not re-key
        // it.
        String key = ent.key();
        this.entries.put(key, ent);
    }

    // Read - Summaries

    // Count entries for specific day
    public final int countFor(DayOfWeek day) {
        // Uses the same day filter as getEntriesFor, so it equals the size of that list.
        int count = 0;
        for (ScheduleEntry ree : this.entries.values()) {
            if (ree.day.equals(day)) {
                count++;
            }
        }
        return count;
    }

    // Read - Random Access

    public final ScheduleEntry findEntry(String key) {
        // Takes the day-and-time form built by ScheduleEntry.key, e.g. "Tue_08:05". Returns null
        // when no entry has that key.
        return entries.get(key);
    }
}
