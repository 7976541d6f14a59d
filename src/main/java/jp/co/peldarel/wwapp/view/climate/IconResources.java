/*
 * Holds four tables of six drawable ids, one per level (high, mid, low and auto), and returns the
 * entry at a given index. An index at or past the table length falls back to entry 0, so both 6
 * and 9 return the first id of that table.
 */
package jp.co.peldarel.wwapp.view.climate;

public final class IconResources
{
	private int[] highIcons =
		    {
		      2131165424,
		      2131165438,
		      2131165465,
		      2131165457,
		      2131165447,
		      2131165473
		    };

	private int[] midIcons =
		    {
		      2131165420,
		      2131165434,
		      2131165461,
		      2131165453,
		      2131165443,
		      2131165469
		    };

	private int[] lowIcons =
		    {
		      2131165423,
		      2131165437,
		      2131165464,
		      2131165456,
		      2131165446,
		      2131165472
		    };

	private int[] autoIcons =
		    {
		      2131165422,
		      2131165436,
		      2131165463,
		      2131165455,
		      2131165445,
		      2131165471
		    };

	public final int getAutoIcon(int paramInt)
	{
		if (paramInt >= this.autoIcons.length)
			return this.autoIcons[0];
		return this.autoIcons[paramInt];
    }

	public final int getHighIcon(int paramInt) {
		if (paramInt >= this.highIcons.length)
			return this.highIcons[0];
		return this.highIcons[paramInt];
	}

	public final int getLowIcon(int paramInt) {
		if (paramInt >= this.lowIcons.length)
			return this.lowIcons[0];
		return this.lowIcons[paramInt];
	}

	public final int getMidIcon(int paramInt) {
		if (paramInt >= this.midIcons.length)
			return this.midIcons[0];
		return this.midIcons[paramInt];
	}
}
