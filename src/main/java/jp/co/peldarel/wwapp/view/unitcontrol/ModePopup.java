/*
 * Builds a vertical option list: a title row, a fixed "Off" row, then one row for each code in
 * options other than the Off code. Codes found in percentModes show as the number with "%", and
 * the rest are turned into FanSpeed names that addOption may replace with localised labels.
 * Tapping a row recolours the rows, writes the code into the host's humidityValues under unitKey,
 * commits with null and dismisses.
 */
package jp.co.peldarel.wwapp.view.unitcontrol;

import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import jp.co.peldarel.dknetlib.a.a.state.FanSpeed;

public final class ModePopup extends BasePopup {
	private ArrayList options;
	private HashMap<String, String> modeValues;
	private String currentMode;
	/**
	 * Instance initialisers run after super(host), so resources is already set here.
	 */
	private List<String> percentModes = Arrays.asList(resources.getStringArray(2130837504));

	public ModePopup(UnitDetailFragment host) {
		super(host);
		modeValues = host.humidityValues;
		// currentMode is compared case-insensitively with each option's value to decide which row
		// starts highlighted.
		currentMode = host.humidityValue;
	}

	/**
	 * オプションを追加する。
	 */
	private void addOption(final OptionItem item) {
		final TextView text = (TextView) inflater.inflate(2131361902, null);

		String modeName = item.value;

		// Percent codes show with "%" appended; a named value that matches no case keeps its raw
		// text.
		if (percentModes.contains(modeName)) {
			modeName += "%";
		} else {
			switch (modeName) {
				case "Off":
					modeName = activity.getString(2131624062);
					break;
				case "Auto_Low":
					modeName = activity.getString(2131624043);
					break;
				case "Auto":
					modeName = activity.getString(2131624044);
					break;
				case "Auto_High":
					modeName = activity.getString(2131624042);
					break;
				case "Continuous":
					modeName = activity.getString(2131624045);
					break;
			}
		}

		text.setText(modeName);

		if (item.value.equalsIgnoreCase(currentMode)) {
			text.setTextColor(resources.getColor(2131034418));
		}
		contentView.addView(text);

		text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 全要素色変更
				for (int i = 0; i < contentView.getChildCount(); i++) {
					TextView t = (TextView) contentView.getChildAt(i);
					t.setTextColor(resources.getColor(2131034304));
				}

				// 選択要素色変更
				text.setTextColor(resources.getColor(2131034418));

				String val = item.value;
				// Named modes are stored as numeric code strings, and any other value, such as a
				// percent code, is stored unchanged.
				switch (val) {
					case "Off":
						modeValues.put(unitKey, "0");
						break;
					case "Auto_Low":
						modeValues.put(unitKey, "109");
						break;
					case "Auto":
						modeValues.put(unitKey, "110");
						break;
					case "Auto_High":
						modeValues.put(unitKey, "111");
						break;
					case "Continuous":
						modeValues.put(unitKey, "120");
						break;
					default:
						modeValues.put(unitKey, val);
						break;
				}

				// Commits with null rather than a params map, then dismisses, which also runs
				// onDismiss.
				host.commitSettings(null);
				popup.dismiss();
			}
		});
		// onTouch returns false, so the press highlight shows while the click listener above still
		// fires.
		text.setOnTouchListener(this);
	}

	/**
	 * オプション一覧を表示する。
	 */
	final void show(View anchor, ArrayList options) {
		this.options = options;

		// A new content view is inflated on each call; unlike FanSpeedPopup, no isShowing check
		// guards this method.
		contentView = (LinearLayout) inflater.inflate(2131361904, null);

		// タイトル
		String mode = activity.getString(2131624046);
		// The title row uses index -1 because it is not a selectable option.
		OptionItem title = new OptionItem(-1, mode);

		TextView tv = (TextView) inflater.inflate(2131361903, null);
		tv.setText(title.value);
		contentView.addView(tv);

		// Offを追加
		{
			OptionItem offMode = new OptionItem(0, "Off");
			addOption(offMode);
		}

		// 項目追加 (Off, if the unit lists it, is already there)
		for (int i = 0; i < this.options.size(); i++) {
			if ((int) this.options.get(i) == FanSpeed.Off.code) {
				continue;
			}
			String value = String.valueOf((int) this.options.get(i));
			if (percentModes.contains(value)) {
				// The index is the position in options.
				addOption(new OptionItem(i, value));
			} else {
				// addOption translates this name when it matches one of its cases and shows it as
				// is otherwise.
				value = FanSpeed.fromCode(Integer.valueOf(value)).toString();
				addOption(new OptionItem(i, value));
			}
		}

		super.showAnchored(anchor);
	}

	/**
	 * タッチイベントを処理する。
	 */
	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		super.handlePressHighlight(v, event);
		// Returning false lets the row's click listener still fire after the highlight.
		return false;
	}

}
