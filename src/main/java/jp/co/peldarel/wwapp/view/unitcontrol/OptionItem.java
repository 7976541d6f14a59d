/*
 * Holds an option's string value together with a private index that has no getter.
 */
package jp.co.peldarel.wwapp.view.unitcontrol;

/**
 * コントロールオプションを表す。
 */
public final class OptionItem {
	private int index;
	String value;

	public OptionItem(int index, String value) {
		this.index = index;
		this.value = value;
	}
}
