package jp.co.peldarel.dknetlib.info.model;

/**
 * One time zone of TimeZoneTable: its 1-based resource position as id, its name and its
 * daylight-saving flag.
 */
public final class ZoneEntry {
    public int id;
    public String name;
    public int dst;

    public ZoneEntry(int id, String name, int dst) {
        this.id = id;
        this.name = name;
        this.dst = dst;
    }
}
