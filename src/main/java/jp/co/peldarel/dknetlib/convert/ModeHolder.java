/*
 * Envelope holding a mode number and a list of setting strings, kept in the order addValue
 * receives them.
 */
package jp.co.peldarel.dknetlib.convert;

import java.util.ArrayList;

import jp.co.peldarel.dknetlib.info.impl.Envelope;

public final class ModeHolder extends Envelope {

	/**
	 * Mode constants: single is 1 and multi is 2, and VALUES lists both.
	 */
	public static final class ModeKind {
		public static final int TYPE_SINGLE = 1;
	    public static final int TYPE_MULTI = 2;

		private static final int[] VALUES = new int[] {
				TYPE_SINGLE,
				TYPE_MULTI,
		};

		protected ModeKind() {
		}
	}

	private ArrayList<String> values;
	public int mode;

	public ModeHolder() {
		
		values = new ArrayList<String>();
	}

	public final void addValue(String setting) {
		
		values.add(setting);
	}
}
