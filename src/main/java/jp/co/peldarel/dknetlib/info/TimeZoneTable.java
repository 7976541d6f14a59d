/*
 * Builds a list of time-zone entries from two parallel resource arrays, names and DST values. Each
 * entry gets its 1-based resource position as its id, and the list is then sorted by name. Callers
 * reach entries by 1-based position in the sorted list through getEntry. indexOfOffset finds the
 * 0-based position of an id. getZoneCount gives a fixed per-region position for use with getEntry.
 */
package jp.co.peldarel.dknetlib.info;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import jp.co.peldarel.dknetlib.R;
import jp.co.peldarel.dknetlib.info.model.ZoneEntry;
import jp.co.peldarel.dknetlib.convert.Region;

public final class TimeZoneTable {
    public ArrayList<ZoneEntry> entries = new ArrayList<>();

    TimeZoneTable(Context context, Region region2) {
        String[] strArr = context.getResources().getStringArray(R.TimeZoneRes.time_zone_name_value);
        int[] iArr = context.getResources().getIntArray(R.TimeZoneRes.time_zone_dst_value);

        // eu reads 395 entries and every other region 396; both resource arrays must be at least
        // that long.
        int zones = (region2 == Region.eu ? 395 : 396);
        for (int index = 0; index < zones; index++) {
            ZoneEntry zone = new ZoneEntry(index + 1, strArr[index], iArr[index]);
            entries.add(zone);
        }
        // After sorting, ids no longer match positions: an entry's id still names its resource
        // position.
        Collections.sort(entries, new Comparator() {
            public final int compare(Object obj, Object obj2) {
                ZoneEntry timeinfo = (ZoneEntry) obj;
                ZoneEntry timeinfo2 = (ZoneEntry) obj2;
                return timeinfo.name.compareTo(timeinfo2.name);
            }
        });
    }

    /**
     * i is 1-based: getEntry(1) returns entries.get(0), and 0 or anything above the size throws.
     */
    public final ZoneEntry getEntry(int i) {
        return entries.get(i - 1);
    }

    /**
     * Returns the 0-based list position of the entry with this id, unlike getEntry's 1-based
     * input, or -1 when no entry has it.
     */
    public final int indexOfOffset(int i) {
        for (int i2 = 0; i2 < entries.size(); i2++) {
            if (entries.get(i2).id == i) {
                return i2;
            }
        }
        return -1;
    }

    /**
     * Regions without a case return -1.
     */
    public static int getZoneCount(Region region) {
        switch (region) {
            case jp:
                return 361;
            case eu:
                return 57;
            case us:
                return 332;
            case th:
                return 332;
            default:
                return -1;
        }
    }

}
