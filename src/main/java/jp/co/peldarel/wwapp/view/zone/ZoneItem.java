package jp.co.peldarel.wwapp.view.zone;

/**
 * One row of the zone list: the entry's 1-based position in the time zone table, its name, and
 * whether the row carries the mark.
 */
public final class ZoneItem {
	public int position;
	public boolean selected;
	public String name;

	public ZoneItem(int position, boolean selected, String name) {
		this.position = position;
		this.selected = selected;
		this.name = name;
	}
}
