/*
 * Edits the demand-control settings of one unit. Two radio groups, one for the mode (auto, manual,
 * schedule) and one for the maximum power, update the mode label, the mode code and the power
 * limit, and they decide which panels and layers are shown. The action-bar finish button writes
 * these values into the edited unit, merges its settings with its detail settings, and sends that
 * one map to every unit. It then pops back to the root screen. setup must run before onCreateView,
 * which reads demandMode and maxPower.
 */
package jp.co.peldarel.wwapp.view.demand;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import ao.peldarel.remoapp.MainActivity;
import ao.peldarel.remoapp.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.wwapp.layers.LayerGroups;

/**
 * フラグメント: デマンド制御スケジュール設定
 * 
 * @see android.app.Fragment
 */
public final class DemandFragment extends Fragment implements
		RadioGroup.OnCheckedChangeListener {

	protected LayoutInflater inflater;
	protected FrameLayout root;
	protected Resources resources;
	protected MainActivity activity;
	protected LinearLayout container;
	protected LinearLayout scheduleView;
	/**
	 * Taken from the default locale's calendar in onCreateView; it picks which schedule layout is
	 * inflated.
	 */
	int firstDayOfWeek;

	private TextView modeText;
	private TextView statusText;
	private LinearLayout powerPanel;
	private LinearLayout modePanel;
	private RadioGroup maxPowerGroup;
	private RadioGroup demandModeGroup;

	/**
	 * Starts false and becomes true once auto or schedule has been selected; switching to manual
	 * resets the power to full only after that.
	 */
	private Boolean demandActive = false;
	/**
	 * Holds a localized label, compared against string resources rather than codes.
	 */
	String demandMode;
	/**
	 * Written to the unit's mode as "2" for auto, "0" for manual or "1" for schedule.
	 */
	String demandModeCode;
	private String maxPower;
	/**
	 * Sent as the unit's maxPow when the finish button is pressed.
	 */
	String powerLimit;

	/**
	 * Bound to this fragment by helper.setup in onCreateView.
	 */
	private ScheduleEditFragment helper = new ScheduleEditFragment();
	DemandSettings settings;
	UnitListFragment host;
	DemandSender callback;

	DeviceNode device;
	HashMap<String, UnitItemView> devices;

	/**
	 * 一覧画面と編集対象のユニットの参照をセット
	 */
	final public void setup(UnitListFragment host, UnitItemView unit) {
		this.host = host;
		this.activity = host.activity;
		// The map is copied shallowly, so the UnitItemView objects are shared with host.items and
		// edits to them are visible there.
		this.devices = new HashMap<String, UnitItemView>(host.items);
		this.callback = this.host.retryHelper;
		this.device = unit.unit;
		this.settings = unit.detail;
		this.demandMode = unit.modeLabel;
		// maxPow must parse as an int, or parseInt throws NumberFormatException; the resulting
		// label is matched against the power radio labels in onCreateView.
		this.maxPower = ScheduleLabels.levelLabel(Integer
				.parseInt(unit.maxPow));
	}

	@Override
	final public void onCheckedChanged(RadioGroup group, int id) {
		// One listener serves both groups, so the group id decides which handler runs.
		switch (group.getId()) {
		case R.id.max_power_select:
			onMaxPowerChanged(id);
			break;
		case R.id.demand_select:
			onDemandModeChanged(id);
			break;
		}
	}

	private void onMaxPowerChanged(int id) {
		// Full maps to 70, half to 50 and third to 40; an unmatched id, such as -1 when nothing is
		// checked, keeps the previous value.
		switch (id) {
		case R.id.max_power_full:
			powerLimit = "70";
			break;
		case R.id.max_power_half:
			powerLimit = "50";
			break;
		case R.id.max_power_third:
			powerLimit = "40";
		}
		// Auto mode overrides any choice, so auto with half checked goes 50 then 85.
		if (demandMode.equals(activity.getString(R.string.label_mode_auto))) {
			powerLimit = "85";
		}
	}

	private void onDemandModeChanged(int id) {
		switch (id) {
		case R.id.mode_auto:
			demandActive = true;
			modeText.setText(getString(R.string.label_mode_auto));
			demandMode = activity.getString(R.string.label_mode_auto);
			demandModeCode = "2";
			powerLimit = "85";
			showAutoLayout();
			break;
		case R.id.mode_manual:
			modeText.setText(getString(R.string.label_mode_manual_status));
			demandMode = activity.getString(R.string.label_mode_manual);
			demandModeCode = "0";
			// Coming from auto or schedule, manual restarts at full power (70) and checks the
			// matching button.
			if (demandActive) {
				powerLimit = "70";
				maxPowerGroup.check(R.id.max_power_full);
			}
			showPowerControls();
			break;
		case R.id.mode_schedule:
			demandActive = true;
			modeText.setText(getString(R.string.label_mode_schedule));
			demandMode = activity.getString(R.string.label_mode_schedule);
			demandModeCode = "1";
			showScheduleLayout();
		}
	}

	/**
	 * Schedule mode shows both panels and the schedule grid but hides the power-saving layers and
	 * the power group.
	 */
	private void showScheduleLayout() {
		powerPanel.setVisibility(View.VISIBLE);
		modePanel.setVisibility(View.VISIBLE);
		statusText.setText(R.string.label_schedule_view);
		scheduleView.setVisibility(View.VISIBLE);

		/* hide the power-saving layers */
		for (String id : LayerGroups.powerSavingLayerIds) {
			// Layer views are found by resource name at run time, so each id in
			// powerSavingLayerIds must exist in the inflated layout.
			int idref = resources.getIdentifier(id, "id",
					activity.getPackageName());
			View layer = root.findViewById(idref);
			layer.setVisibility(View.GONE);
		}

		maxPowerGroup.setVisibility(View.GONE);
		// Refreshes the schedule's colors once the grid is visible.
		helper.updateColors();
	}

	/**
	 * Auto mode hides the power panel, the schedule grid and the layers; only the mode panel
	 * stays.
	 */
	private void showAutoLayout() {
		powerPanel.setVisibility(View.GONE);
		modePanel.setVisibility(View.VISIBLE);
		statusText.setText(R.string.label_auto_view);
		scheduleView.setVisibility(View.GONE);

		/* hide the power-saving layers */
		for (String id : LayerGroups.powerSavingLayerIds) {
			int idref = resources.getIdentifier(id, "id",
					activity.getPackageName());
			View v = root.findViewById(idref);
			v.setVisibility(View.GONE);
		}

		maxPowerGroup.setVisibility(View.GONE);
	}

	/**
	 * Manual mode is the only one that shows the power-saving layers and the power radio group.
	 */
	private void showPowerControls() {
		powerPanel.setVisibility(View.VISIBLE);
		modePanel.setVisibility(View.VISIBLE);
		statusText.setText(R.string.label_max_power_view);
		scheduleView.setVisibility(View.GONE);

		/* show power-control only */
		for (String id : LayerGroups.powerSavingLayerIds) {
			int idref = resources.getIdentifier(id, "id",
					activity.getPackageName());
			View v = root.findViewById(idref);
			v.setVisibility(View.VISIBLE);
		}

		maxPowerGroup.setVisibility(View.VISIBLE);
	}

	@Override
	public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.air_cond_edit, menu);
		MenuItem mi = (MenuItem) menu.findItem(R.id.action_air_cond_completed);

		// The menu item uses an ImageButton as its action view, so press feedback is drawn here.
		final ImageButton actionButton = (ImageButton) mi.getActionView();
		actionButton.setImageResource(R.drawable.ic_action_completed);
		actionButton.setBackgroundColor(Color.argb(0, 0, 0, 0));
		// Swaps the icon on press and release; returning false lets the click still reach the
		// click listener.
		actionButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					actionButton.setImageResource(R.drawable.ic_action_completed_active);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					actionButton.setImageResource(R.drawable.ic_action_completed);
				} else {
					return false;
				}
				return false;
			}
		});
		actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					callback.reset();
					HashMap<String, String> posted = new HashMap<String, String>();
					HashMap<String, String> shared = null;
					ArrayList<UnitItemView> items = new ArrayList<UnitItemView>(
							devices.values());

					// The edited unit is looked up by its device name, which must be its key in
					// devices.
					UnitItemView target = devices.get(device.name);
					target.modeLabel = demandMode;
					target.mode = demandModeCode;
					target.maxPow = powerLimit;
					shared = target.toSettingsMap();

					HashMap<String, String> s = target.detail.toSettingsMap();
					// Detail settings are added last, so they overwrite any shared key of the same
					// name.
					posted.putAll(shared);
					posted.putAll(s);

					// The same merged map is sent to every unit, the edited one included.
					for (int i = 0; i < devices.size(); i++) {
						UnitItemView unit = items.get(i);
						DeviceNode node = unit.unit;
						try {
							callback.sendSettings(node, posted);
						} catch (NumberFormatException nfe) {
						}
					}
				} catch (NullPointerException np) {
				} finally {
					// Runs even when sending fails, so the screen always closes; flag 0 pops down
					// to the first entry but keeps it.
					FragmentManager manager = getFragmentManager();
					FragmentManager.BackStackEntry rootEntry = manager.getBackStackEntryAt(0);
					manager.popBackStack(rootEntry.getId(), 0);
				}
			}
		});
	}

	@Override
	final public View onCreateView(LayoutInflater inflater, ViewGroup container,
			final Bundle savedInstanceState) {
		this.inflater = inflater;
		activity = (MainActivity) getActivity();
		resources = activity.getResources();
		root = (FrameLayout) inflater.inflate(R.layout.air_cond_edit,
				container, false);
		this.container = (LinearLayout) root
				.findViewById(R.id.scroll_view_wrapper);
		powerPanel = (LinearLayout) root.findViewById(R.id.power_select_panel);
		modePanel = (LinearLayout) root.findViewById(R.id.mode_select_panel);
		statusText = (TextView) root.findViewById(R.id.complete_button);

		/* 週の始まりの曜日に応じてスケジュール表示のレイアウトを切り替える */
		int layoutId = R.layout.scheduler_snap;
		Calendar calendar = Calendar.getInstance(Locale.getDefault());
		firstDayOfWeek = calendar.getFirstDayOfWeek();
		// Monday-first locales get the pager layout; Sunday and every other start day get the snap
		// layout.
		switch (firstDayOfWeek) {
		case Calendar.MONDAY:
			layoutId = R.layout.scheduler_between_pager;
			break;
		case Calendar.SUNDAY:
		default:
			layoutId = R.layout.scheduler_snap;
		}

		// Inflated without a parent and then added to the scroll wrapper by hand.
		scheduleView = (LinearLayout) inflater.inflate(layoutId, null);
		((LinearLayout) this.container).addView(scheduleView);

		demandModeGroup = (RadioGroup) root.findViewById(R.id.demand_select);
		maxPowerGroup = (RadioGroup) root.findViewById(R.id.max_power_select);
		demandModeGroup.setOnCheckedChangeListener(this);
		maxPowerGroup.setOnCheckedChangeListener(this);
		modeText = (TextView) root.findViewById(R.id.mode_status_text);

		// Must follow the scheduleView inflation, since the helper works on the schedule layout.
		helper.setup(this);
		helper.refreshLayouts();

		String auto = activity.getString(R.string.label_mode_auto);
		String sched = activity.getString(R.string.label_mode_schedule);
		String manual = activity.getString(R.string.label_mode_manual);
		StringBuilder err = new StringBuilder();
		err.append("Auto: ").append(auto);
		err.append("Schedule: ").append(sched);
		err.append("Manual: ").append(manual);

		/* 現在の動作設定に応じたラジオボタンを選択 */
		if (demandMode.equals(activity.getString(R.string.label_mode_auto))) {
			demandModeGroup.check(R.id.mode_auto);
		} else if (demandMode.equals(activity.getString(R.string.label_mode_manual))) {
			demandModeGroup.check(R.id.mode_manual);
		} else if (demandMode.equals(activity.getString(R.string.label_mode_schedule))) {
			demandModeGroup.check(R.id.mode_schedule);
		} else {
			err = new StringBuilder();
			err.append("Unknown demand mode: ").append(demandMode);
		}

		/* 最大消費電力を選択 */
		if (maxPower.equals(activity.getString(R.string.label_max_power_third))) {
			maxPowerGroup.check(R.id.max_power_third);
		} else if (maxPower.equals(activity.getString(R.string.label_max_power_half))) {
			maxPowerGroup.check(R.id.max_power_half);
		} else if (maxPower.equals(activity.getString(R.string.label_max_power_full))) {
			maxPowerGroup.check(R.id.max_power_full);
		} else {
			err = new StringBuilder();
			err.append("Unknown max power: ").append(maxPower);
		}

		/* レイアウトを初期化 */
		onDemandModeChanged(demandModeGroup.getCheckedRadioButtonId());
		onMaxPowerChanged(maxPowerGroup.getCheckedRadioButtonId());
		activity.setTitleAndNavMode(getString(R.string.title_demand), 3);
		// Without this call onCreateOptionsMenu would not run and the finish button would not
		// appear.
		setHasOptionsMenu(true);

		return root;
	}
}
