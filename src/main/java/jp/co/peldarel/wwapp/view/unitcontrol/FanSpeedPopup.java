/*
 * Fan-speed picker: level codes are Integers in levels and strings everywhere else, each with on,
 * off and hold icon names loaded from XML maps chosen by unitInfo. The constructor reads the
 * current speed from the host's fanRates under unitKey, normalises it and builds the title. show
 * reveals and registers an ImageView for each supported level, paints the icons for the current
 * speed and anchors the popup. On a release inside a different level, onTouch repaints the icons,
 * updates the bottom menu icon, stores the level and sends it to host.commitSettings;
 * levelDrawableIds keeps the last painted drawables so refreshIcons can undo hold feedback.
 */
package jp.co.peldarel.wwapp.view.unitcontrol;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ao.peldarel.remoapp.R;

import java.util.ArrayList;
import java.util.HashMap;

public final class FanSpeedPopup extends BasePopup {
	String fanSpeed;
	/**
	 * Filled by show and keyed by level string; only levels present in levels get an entry.
	 */
	private HashMap<String, ImageView> iconViews = new HashMap<String, ImageView>();
	private ImageView currentIcon;
	private HashMap<String, String> selectedIconNames;
	private HashMap<String, String> onIconNames;
	private HashMap<String, String> offIconNames;
	private HashMap<String, String> holdIconNames;
	private HashMap<String, String> frameRateKeys;
	/**
	 * Raw list; every contains call passes an Integer, so entries must be Integers to match.
	 */
	private ArrayList levels;
	private HashMap<String, String> settings;
	private String sourceId;
	/**
	 * Maps a level icon's view id to its level string so onTouch can resolve which level was
	 * touched.
	 */
	private HashMap<Integer, String> idToLevel = new HashMap<Integer, String>();
	private TextView titleView;
	private String title;
	/**
	 * Last drawable id that updateIcons set for each level; refreshIcons reapplies these to undo
	 * hold drawables.
	 */
	private HashMap<String, Integer> levelDrawableIds = new HashMap<String, Integer>();

	public FanSpeedPopup(UnitDetailFragment host, ArrayList levels, BottomMenuController bottomMenu) {
		super(host);

		this.levels = levels;
		selectedIconNames = bottomMenu.fanSpeedIcons;
		currentIcon = bottomMenu.fanSpeedIcon;
		settings = host.fanRates;
		sourceId = bottomMenu.frateSteps;
		// Runs before the icon maps load because it only needs settings, levels and unitKey.
		loadFanSpeed();

		int id;
		// アイコン名取得
		id = resources.getIdentifier("fan_speed_icon_on_" + unitInfo, "xml", activity.getPackageName());
		onIconNames = (HashMap) XmlMapLoader.loadMap(activity, id);
		id = resources.getIdentifier("fan_speed_icon_off_" + unitInfo, "xml", activity.getPackageName());
		offIconNames = (HashMap) XmlMapLoader.loadMap(activity, id);
		id = resources.getIdentifier("fan_speed_icon_hld_" + unitInfo, "xml", activity.getPackageName());
		holdIconNames = (HashMap) XmlMapLoader.loadMap(activity, id);
		// Maps unitKey to the extra parameter name that is sent alongside "f_rate" on commit.
		id = resources.getIdentifier("communication_interface_param_frate", "xml", activity.getPackageName());
		frameRateKeys = (HashMap) XmlMapLoader.loadMap(activity, id);
	}

	private void loadFanSpeed() {
		// A missing, non-numeric or unsupported stored value becomes "10"; with levels [10, 11, 1,
		// 2, 3] a stored "7" becomes "10". The result is written back to settings and the title is
		// rebuilt from it.
		fanSpeed = settings.get(unitKey);
		try {
			if (fanSpeed == null || !levels.contains(Integer.parseInt(fanSpeed))) {
				fanSpeed = "10";
			}
		} catch (NumberFormatException e)
		{
			getClass().getSimpleName();
			fanSpeed = "10";
		}
		settings.put(unitKey, fanSpeed);
		buildTitle();
	}


	/**
	 * アイコンを更新する。
	 */
	private void updateIcons(String value) {
		// Integer.parseInt throws on non-numeric input; value comes from fanSpeed or idToLevel,
		// which hold digit strings. Any level not offered falls back to "10".
		if (!levels.contains(Integer.parseInt(value))) {
			value = "10";
		}

		// "10", "11" and "1" light only their own icon, while "2" to "5" are cumulative and light
		// levels 1 through value; any other listed code, such as "0", turns every icon off.
		switch (value) {
		case "10":
		case "11":
		case "1": {
			// 単要素を点灯
			ImageView icon = iconViews.get(value);
			if (icon != null) {
				String onName = onIconNames.get(value);
				int drawableId = resources.getIdentifier(onName, "drawable", activity.getPackageName());
				icon.setImageResource(drawableId);
				levelDrawableIds.put(value, drawableId);
			}

			// 他の要素を消灯
			for (int i = 0; i < levels.size(); i++) {
				String key = String.valueOf(levels.get(i));
				// Looks up iconViews for every listed level, so show must have registered all of
				// them first.
				if (!key.equals(value)) {
					ImageView other = iconViews.get(key);
					String offName = offIconNames.get(key);
					int drawableId = resources.getIdentifier(offName, "drawable", activity.getPackageName());
					other.setImageResource(drawableId);
					levelDrawableIds.put(key, drawableId);
				}
			}
			break;
		}
		case "2":
		case "3":
		case "4":
		case "5": {
			// 複数要素を点灯
			// 既に点灯した点灯要素一覧
			ArrayList<String> states = new ArrayList<String>();

			for (int i = 1, count = Integer.parseInt(value); i <= count; i++) {
				String key = String.valueOf(i);
				ImageView icon = iconViews.get(key);
				// The null check skips lower levels the unit does not list; with value "3" and
				// levels [1, 3], only 1 and 3 light up.
				if (icon != null) {
					String onName = onIconNames.get(key);
					int drawableId = resources.getIdentifier(onName, "drawable", activity.getPackageName());
					icon.setImageResource(drawableId);
					levelDrawableIds.put(key, drawableId);
					states.add(key);
				}
			}

			// 点灯していない要素を消灯
			for (int i = 0; i < levels.size(); i++) {
				String key = String.valueOf(levels.get(i));
				// states holds the icons just lit, so every other listed level is set to its off
				// drawable; for "3" that turns off 10, 11, 4 and 5 where they are listed.
				if (!states.contains(key)) {
					ImageView icon = iconViews.get(key);
					String offName = offIconNames.get(key);
					int drawableId = resources.getIdentifier(offName, "drawable", activity.getPackageName());
					icon.setImageResource(drawableId);
					levelDrawableIds.put(key, drawableId);
				}
			}
			break;
		}
		default:
			// 全要素OFF
			for (int i = 0; i < levels.size(); i++) {
				String key = String.valueOf(levels.get(i));
				ImageView icon = iconViews.get(key);
				String offName = offIconNames.get(key);
				int drawableId = resources.getIdentifier(offName, "drawable", activity.getPackageName());
				icon.setImageResource(drawableId);
				levelDrawableIds.put(key, drawableId);
			}
			break;
		}
	}

	/**
	 * 保存済みのアイコン状態に戻す。
	 */
	private void refreshIcons() {
		// Reapplies the drawables that updateIcons last recorded, which undoes a hold drawable; it
		// relies on updateIcons having run for every level since show.
		for (int i = 0; i < this.levels.size(); i++) {
			String key = String.valueOf(this.levels.get(i));
			ImageView view = iconViews.get(key);
			view.setImageResource(levelDrawableIds.get(key));
		}
	}

	/**
	 * タイトルを構築する。
	 */
	private void buildTitle() {
		// "0", "10" and "11" each have their own string; every other level gets a shared string
		// plus ControlUtils.adjustMode of the level and sourceId. The result is stored in the
		// field, and the caller sets it on titleView.
		String title = "--- ";
		switch (fanSpeed) {
		case "0":
			title += activity.getString(2131624062);
			break;
		case "10":
			title += activity.getString(2131624039);
			break;
		case "11":
			title += activity.getString(2131624041);
			break;
		default:
			title += activity.getString(2131624040) +
				" " + ControlUtils.adjustMode(fanSpeed, sourceId);
			break;
		}

		title += " ---";
		this.title = title;
	}

	final void show(View anchor, ArrayList levels) {
		// Also returns when a popup of another kind holds the shared flag.
		if (BasePopup.isShowing) {
			return;
		}

		// Replaces the list given to the constructor, so the icon setup and updateIcons below use
		// this one.
		this.levels = levels;

		int id;
		ImageView icon;

		// A fresh content view is inflated on each call, and each level block below overwrites the
		// iconViews and idToLevel entries for its level.
		contentView = (LinearLayout) inflater.inflate(2131361906, null);
		titleView = (TextView) contentView.findViewById(R.id.fan_speed_title);
		titleView.setText(title);

		// キャンセル
		TextView cancel = (TextView) contentView.findViewById(R.id.fan_speed_cancel);
		cancel.setOnTouchListener(this);

		// Each block reveals, registers and listens to its icon only when levels holds that
		// Integer; parseInt of a literal gives the same constant.
		if (this.levels.contains(Integer.parseInt("10"))) {
			id = R.id.fan_speed_in_lo;
			icon = (ImageView) contentView.findViewById(id);
			icon.setVisibility(View.VISIBLE);
			iconViews.put("10", icon);
			idToLevel.put(icon.getId(), "10");
			icon.setOnTouchListener(this);
		}
		if (this.levels.contains(Integer.parseInt("11"))) {
			id = R.id.fan_speed_in_hi;
			icon = (ImageView) contentView.findViewById(id);
			icon.setVisibility(View.VISIBLE);
			iconViews.put("11", icon);
			idToLevel.put(icon.getId(), "11");
			icon.setOnTouchListener(this);
		}
		if (this.levels.contains(Integer.parseInt("1"))) {
			id = R.id.fan_speed_in_1;
			icon = (ImageView) contentView.findViewById(id);
			icon.setVisibility(View.VISIBLE);
			iconViews.put("1", icon);
			idToLevel.put(icon.getId(), "1");
			icon.setOnTouchListener(this);
		}
		if (this.levels.contains(Integer.parseInt("2"))) {
			id = R.id.fan_speed_in_2;
			icon = (ImageView) contentView.findViewById(id);
			icon.setVisibility(View.VISIBLE);
			iconViews.put("2", icon);
			idToLevel.put(icon.getId(), "2");
			icon.setOnTouchListener(this);
		}
		if (this.levels.contains(Integer.parseInt("3"))) {
			id = R.id.fan_speed_in_3;
			icon = (ImageView) contentView.findViewById(id);
			icon.setVisibility(View.VISIBLE);
			iconViews.put("3", icon);
			idToLevel.put(icon.getId(), "3");
			icon.setOnTouchListener(this);
		}
		if (this.levels.contains(Integer.parseInt("4"))) {
			id = R.id.fan_speed_in_4;
			icon = (ImageView) contentView.findViewById(id);
			icon.setVisibility(View.VISIBLE);
			iconViews.put("4", icon);
			idToLevel.put(icon.getId(), "4");
			icon.setOnTouchListener(this);
		}
		if (this.levels.contains(Integer.parseInt("5"))) {
			id = R.id.fan_speed_in_5;
			icon = (ImageView) contentView.findViewById(id);
			icon.setVisibility(View.VISIBLE);
			iconViews.put("5", icon);
			idToLevel.put(icon.getId(), "5");
			icon.setOnTouchListener(this);
		}

		// Painted after the icons are registered because updateIcons looks each one up in
		// iconViews.
		updateIcons(fanSpeed);

		// showAnchored requires contentView, which is set above.
		super.showAnchored(anchor);
	}

	/**
	 * タッチイベントを処理する。
	 */
	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		// Cancel gets dismiss-on-release behaviour from the base class, level icons are handled
		// here, and any other view only gets the press highlight.
		int id = v.getId();

		switch (id) {
		// キャンセル
		case R.id.fan_speed_cancel:
			super.handleSelectionTouch(v, event);
			break;

		// 風量選択
		case R.id.fan_speed_in_lo:
		case R.id.fan_speed_in_hi:
		case R.id.fan_speed_in_1:
		case R.id.fan_speed_in_2:
		case R.id.fan_speed_in_3:
		case R.id.fan_speed_in_4:
		case R.id.fan_speed_in_5: {
			String level = idToLevel.get(id);
			int holdStateId;
			// The hold drawable is looked up for each event from holdIconNames, keyed by the
			// touched level.
			holdStateId = resources.getIdentifier(holdIconNames.get(level), "drawable", activity.getPackageName());
			ImageView iconLevel = iconViews.get(level);
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Shows the hold drawable without changing the stored selection.
				iconLevel.setImageResource(holdStateId);
				break;
			case MotionEvent.ACTION_UP:
				// 現在の値がタッチされた場合はアイコンを元に戻す
				if (fanSpeed.equals(level)) {
					// Re-selecting the current level only restores its icons and sends nothing.
					refreshIcons();
					break;
				}
				// A release outside the icon commits nothing; a move outside has already restored
				// the icons.
				if (!ControlUtils.isTouchInside(event, iconLevel)) {
					break;
				}
				// アイコンを更新
				updateIcons(level);
				// The bottom menu's icon is switched to the selectedIconNames entry for the new
				// level.
				int ok = resources.getIdentifier(selectedIconNames.get(level), "drawable", activity.getPackageName());
				currentIcon.setImageResource(ok);

				// 通信
				settings.put(unitKey, level);
				// Re-validates the stored level, falling back to "10" if it is not offered, and
				// rebuilds title, which is shown below.
				loadFanSpeed();
				pendingParams = new HashMap<String, String>();

				String val = settings.get(unitKey);
				if (val == null)
					val = "10";
				// The same value is sent twice: under the fixed key "f_rate" and under the
				// unit-specific key from frameRateKeys.
				pendingParams.put("f_rate", val);
				String fKey = frameRateKeys.get(unitKey);
				pendingParams.put(fKey, val);

				// A new pendingParams map is built for each commit and handed to the host.
				host.commitSettings(pendingParams);

				titleView.setText(title);

				break;
			case MotionEvent.ACTION_CANCEL:
				refreshIcons();
				break;
			case MotionEvent.ACTION_MOVE:
				if (!ControlUtils.isTouchInside(event, iconLevel)) {
					refreshIcons();
				}
				break;
			}
			break;
		}
		default:
			super.handlePressHighlight(v, event);
			break;
		}
		// Always consumes the event, so this listener keeps getting MOVE, UP and CANCEL for the
		// gesture.
		return true;
	}
}
