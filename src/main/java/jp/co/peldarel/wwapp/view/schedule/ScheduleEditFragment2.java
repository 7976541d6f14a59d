/*
 * Edits one existing timer entry for a single weekday and saves it back to the device. setup must
 * run first: it stores the timer, the day schedule, the day and the device node, and it copies
 * that day's entries into items. onCreateView then sorts those entries and loads the one at the
 * selected index, counting from 1, into the time picker, temperature control and fan selector. It
 * records the loaded values as a baseline and lays out the mode panels for the power state and
 * mode. Saving from the action bar sends the timer only when isUnchanged finds a difference from
 * that baseline, and otherwise just pops the back stack; the in-layout button asks for
 * confirmation first.
 */
package jp.co.peldarel.wwapp.view.schedule;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import ao.peldarel.remoapp.MainActivity;
import ao.peldarel.remoapp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.impl.MessageType;
import jp.co.peldarel.dknetlib.info.impl.TemperatureCodec;
import jp.co.peldarel.dknetlib.a.a.schedule.DayOfWeek;
import jp.co.peldarel.dknetlib.a.a.schedule.DaySchedule;
import jp.co.peldarel.dknetlib.a.a.schedule.ScheduleEntry;
import jp.co.peldarel.dknetlib.a.a.schedule.ScheduleTime;
import jp.co.peldarel.dknetlib.a.a.schedule.ScheduleTimer;
import jp.co.peldarel.dknetlib.a.a.state.ControlValues;
import jp.co.peldarel.dknetlib.a.a.state.OperationMode;

public final class ScheduleEditFragment2 extends ScheduleEditFragment implements View.OnClickListener,
		View.OnTouchListener {
	/**
	 * Entries for the edited day, filled by setup and sorted in onCreateView. The selected index
	 * counts from 1 into this sorted list.
	 */
	private java.util.ArrayList<ScheduleEntry> items = new java.util.ArrayList<ScheduleEntry>();
	/**
	 * Baseline values copied by applyItem from the loaded entry and compared in isUnchanged.
	 * temperatureText holds the mode code, temperatureRaw the formatted temperature, and
	 * humidityText the fan level, which is set only with fan control.
	 */
	private String temperatureText;
	private String temperatureRaw;
	private String humidityText;
	/**
	 * Save confirmation dialog, kept so that a second tap while it is showing does not open
	 * another one.
	 */
	private AlertDialog adAfterSave;
	private LayoutInflater layoutInflater;	
	private Resources resources;
	private double density;
	/**
	 * Size of the spacer view built in onCreateView: full width, and as tall as the sum of the
	 * chosen row heights.
	 */
	private LinearLayout.LayoutParams parameters;
	/**
	 * Baseline power state; timeSlot below is the baseline time.
	 */
	private boolean enabled;
	private ScheduleTime timeSlot;
	/**
	 * Loaded time as zero-padded "HH:mm", so hour 7 and minute 5 give "07:05"; it is passed to
	 * setTimeText.
	 */
	private String timeText2;
	/**
	 * Passed to PanelSlideAnimator. It is 3 or 4 in the two mixed flag cases of onCreateView and
	 * otherwise stays 0.
	 */
	private int extraRows;
	
	private LinearLayout topLayout;
	private LinearLayout bottomLayout;
	/**
	 * Spacer view added at the end of bottomLayout, which starts hidden.
	 */
	private View divider;
	private Button saveButton;
	
	/**
	 * Loads the entry at index, counting from 1, into the editing controls, and through applyItem
	 * into the baseline. If the list has fewer than index entries it returns at once and leaves
	 * both untouched. Afterwards the controls and the baseline hold the same values, so
	 * isUnchanged stays true until the user edits something.
	 */
	private void applyItemAt(java.util.ArrayList<ScheduleEntry> entries, int index) {
		int searchIndex = index - 1;
		if (entries.size() <= searchIndex) {
			return;
		}
		// If applyItem throws ArrayIndexOutOfBoundsException, the entry before it is loaded
		// instead and used for the rest of this method.
		try {
			this.applyItem(entries.get(searchIndex));	
		} catch (ArrayIndexOutOfBoundsException exception) {
			searchIndex--;
			this.applyItem(entries.get(searchIndex));
		}
		ControlValues lv = entries.get(searchIndex).settings;
		tempControl.powerOn = lv.power;
		// -9 marks a missing set temperature and is shown as 25. The auto levels -2 to 2 (LL to HH)
		// stay as they are. Any other value is in tenths of a degree, so 255 becomes "25.5".
		String str = String.valueOf(lv.setTemp);
		String temperature = "";
		if (str.equals("-9")) {
			temperature = "25";
		} else if (lv.setTemp >= -2 && lv.setTemp <= 2) {
			temperature = str;
		} else {
			double temp = (double) ((double) Double.parseDouble(str) / 10);
			temperature = String.valueOf(temp);		
		}
		tempControl.currentTemp = temperature;
		tempControl.currentMode = String.valueOf(lv.mode);
		// The mode code is also handed to the panel animator.
		this.touchState.modeCode = String.valueOf(lv.mode);
		// The fan level is restored only when the device has fan control, matching applyItem.
		if (this.fanEnabled) {
			String fanDiText = String.valueOf(lv.fanRate);
			fanRateView.selectedLevel = fanDiText;
		}
		ScheduleTime scheduleTime = entries.get(searchIndex).time;
		this.hour = scheduleTime.hour;
		this.minute = scheduleTime.minute;
		// The picker and the hour and minute fields are set together, because isUnchanged reads
		// the fields.
		this.timePicker.updateTime(this.hour, this.minute);
		String value1 = String.format("%02d", Integer.valueOf(this.hour));
		String value2 = String.format("%02d", Integer.valueOf(this.minute));
		StringBuilder builder = new StringBuilder();
		builder.append(value1).append(":");
		builder.append(value2);
		this.timeText2 = builder.toString();
	}
	
	/**
	 * Records the entry's values as the baseline for isUnchanged, in the same string forms the
	 * controls use, so plain string equality is enough to compare them.
	 */
	private void applyItem(ScheduleEntry item) {
		ControlValues lv = item.settings;
		ScheduleTime time = item.time;
		this.timeSlot = time;
		this.enabled = lv.power;
		this.temperatureText = String.valueOf(lv.mode);
		this.temperatureRaw = String.valueOf(lv.setTemp);
		String str = this.temperatureRaw;
		String str2 = "";
		// Same rules as applyItemAt, so an untouched entry compares equal.
		if (str.equals("-9")) {
			str2 = "25";
		} else if (lv.setTemp >= -2 && lv.setTemp <= 2) {
			str2 = str;
		} else {
			// For example, 250 becomes "25.0" here and in applyItemAt, not "25".
			str2 = String.valueOf(Integer.parseInt(str) / 10.0);
		}
		this.temperatureRaw = str2;
		if (this.fanEnabled) {
			this.humidityText = String.valueOf(lv.fanRate);
		}
	}
	
	/**
	 * Must be called before onCreateView: it picks the day and index to edit, keeps the device
	 * node, timer and schedule, and copies the day's entries into items. It also adds the day to
	 * selectedItems and sets mode to 2.
	 */
	public final void setup(final ScheduleTimer timer, final DaySchedule schedule, final DayOfWeek dayOfWeek,
			final DeviceNode deviceNode, final int index, final HashMap<String, String> extras) {
		mode = 2;
		super.setSelectedIndex(index);
		this.dayEntry = dayOfWeek;
		selectedItems.add(dayOfWeek);
		this.unit = deviceNode;
		this.scheduleData = timer;
		this.schedule = schedule;
		try {
			this.extras = extras;
		} catch (NullPointerException e) {
			this.extras = DeviceSession.getListenerRegistry().findListener(unit.endpoints.get(0), MessageType.DKModelInfo).getValues();
		}
		// Each case loads the entries of the same day it matches. A value outside the seven days
		// leaves items as the empty list.
		switch (dayEntry) {
		case Sun:
			this.items = schedule.getEntriesFor(DayOfWeek.Sun);
			break;
		case Mon:
			this.items = schedule.getEntriesFor(DayOfWeek.Mon);
			break;
		case Tue:
			this.items = schedule.getEntriesFor(DayOfWeek.Tue);
			break;
		case Wed:
			this.items = schedule.getEntriesFor(DayOfWeek.Wed);
			break;
		case Thu:
			this.items = schedule.getEntriesFor(DayOfWeek.Thu);
			break;
		case Fri:
			this.items = schedule.getEntriesFor(DayOfWeek.Fri);
			break;
		case Sat:
			this.items = schedule.getEntriesFor(DayOfWeek.Sat);
			break;
		default:
			break;
		}
		MainActivity.getScheduleFragment().keepItems = true;
	}
	
	/**
	 * Compares the edited values with the baseline from applyItem. The time is compared in minutes
	 * since midnight, so 7:30 gives 450 and must equal timeSlot.toMinutes(). Mode and temperature
	 * are compared as strings in the forms both sides share, and the fan level counts only when
	 * fan control is on. It reads timeSlot, so an entry must have been loaded.
	 */
	public final boolean isUnchanged() {
		int totalTime = hour * 60 + minute;
		boolean isUnchanged = totalTime == this.timeSlot.toMinutes() && tempControl.powerOn == enabled
				&& tempControl.currentMode.equals(temperatureText) && tempControl.currentTemp.equals(temperatureRaw)
				&& (this.fanEnabled ? fanRateView.selectedLevel.equals(humidityText) : true);
		return isUnchanged;
	}
	
	/**
	 * Handles the in-layout save button. Every tap sets popOnFinish. When the screen is not busy
	 * and no confirmation is already showing, a dialog asks before saving.
	 */
	@Override
	public final void onClick(View v) {
		switch (v.getId()) {
		case R.id.B_Repro:
			this.popOnFinish = true;
			if (!this.busy) {
				if (this.adAfterSave != null && this.adAfterSave.isShowing()) {
					return;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
				builder.setTitle(this.getText(R.string.confirm_dialog_title));
				builder.setMessage(R.string.toast_message_save_current_schedule);
				builder.setPositiveButton(getString(R.string.altertdialog_positive_button),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// On confirm, busy blocks further saves, mode becomes 3 and the
								// whole timer is sent for the device node.
								if (ScheduleEditFragment2.this.popOnFinish) {
									ScheduleEditFragment2.this.busy = true;
									ScheduleEditFragment2.this.mode = 3;
									ScheduleEditFragment2.this.sendCommand(ScheduleEditFragment2.this.unit,
											ScheduleEditFragment2.this.scheduleData, ScheduleEditFragment2.this.fanEnabled);
								}
							}
						});
				// Cancel only closes the dialog.
				builder.setNegativeButton(getString(R.string.altertdialog_negative_button),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
				this.adAfterSave = builder.create();
				this.adAfterSave.show();
				return;
			}
			return;
		default:
			return;
		}
	}

	/**
	 * Builds the action bar save button from the menu item's action view, with a transparent
	 * background. A tap does nothing while busy, and a conflicting selection shows a dialog
	 * instead of saving. Otherwise the timer is sent only if something changed, and an unchanged
	 * entry just leaves the screen.
	 */
	@Override
	public final void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		menuInflater.inflate(R.menu.mod_btn, menu);
		ImageButton save1IgButton = (ImageButton) menu.findItem(R.id.Mod_Save1).getActionView();
		save1IgButton.setEnabled(true);
		save1IgButton.setImageResource(R.drawable.ic_actionbar_btn);
		save1IgButton.setBackgroundColor(Color.argb(0, 0, 0, 0));
		save1IgButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!ScheduleEditFragment2.this.busy) {
					if (ScheduleEditFragment2.this.hasSelectedConflict()) {
						ScheduleEditFragment2.this.showConflictDialog();
					} else {
						boolean changed = !ScheduleEditFragment2.this.isUnchanged();
						if (changed) {
							ScheduleEditFragment2.this.sendCommand(ScheduleEditFragment2.this.unit, ScheduleEditFragment2.this.scheduleData, ScheduleEditFragment2.this.fanEnabled);
						} else {
							// The back stack pop is posted to the UI handler rather than run
							// inside the click callback.
							MainActivity.uiHandler.post(new Runnable() {
								@Override
								public void run() {
									ScheduleEditFragment2.this.getFragmentManager().popBackStack();
								}
							});
						}
					}
				}
			}
		});
	}

	/**
	 * Builds the edit screen. It sizes the spacer and the animator for the fan and wasShown flags,
	 * loads the selected entry, shows the mode and temperature, and then sets which panels are
	 * open.
	 */
	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstance) {
		this.layoutInflater = inflater;
		// rootView is set before the superclass call, and the row views read below are used only
		// after that call.
		this.rootView = this.layoutInflater.inflate(R.layout.fragment_schedule2, container, false);
		super.onCreateView(inflater, container, savedInstance);
		this.resources = getResources();
		density = this.resources.getDisplayMetrics().density;
		// Chooses the collapsed spacer height and panel layout from two flags: fan control and
		// wasShown. The height is a sum of row heights, which are already in pixels. For example, with
		// rows of 50 dp, two time rows at density 2.0 give 200 px.
		if (this.fanEnabled && this.wasShown) {
			// With both flags set, the spacer also covers the extra row, and buttonIndex 0 later
			// opens the secondary and tertiary panels.
			this.buttonIndex = 0;
			this.parameters = new LinearLayout.LayoutParams(-1, (int) ((this.modeRow.getLayoutParams().height
					+ this.timeRow.getLayoutParams().height * 2 + this.extraRow.getLayoutParams().height)));
		} else if (this.fanEnabled && !this.wasShown) {
			this.buttonIndex = 2;
			this.parameters = new LinearLayout.LayoutParams(-1, (int) ((this.modeRow
					.getLayoutParams().height + this.timeRow.getLayoutParams().height * 2)));
			this.extraRows = 3;
		} else if (!this.fanEnabled && this.wasShown) {
			this.buttonIndex = 2;
			this.parameters = new LinearLayout.LayoutParams(-1, (int) ((this.modeRow
					.getLayoutParams().height + this.timeRow.getLayoutParams().height * 2)));
			this.extraRows = 4;
		} else {
			this.buttonIndex = 1;
			this.parameters = new LinearLayout.LayoutParams(-1,
					(int) ((this.timeRow.getLayoutParams().height * 2)));
		}
		this.topLayout = (LinearLayout) this.rootView.findViewById(R.id.Schedule_Mode_Layout);
		this.valueText = (TextView) this.rootView.findViewById(R.id.TextView_Onoff_Value);
		this.bottomLayout = (LinearLayout) this.rootView.findViewById(R.id.Schedule_Input_Root_Layout);
		View view = this.divider = new View(this.activity);
		view.setLayoutParams(this.parameters);
		this.divider.setBackgroundColor(this.resources.getColor(R.color.fg_light));
		this.bottomLayout.addView(this.divider);
		this.divider.setVisibility(View.GONE);
		this.saveButton = (Button) this.rootView.findViewById(R.id.B_Repro);
		this.saveButton.setOnClickListener(this);
		// The animator takes the panel views, spacer, buttonIndex and extraRows, so it must be
		// built after all of them are set.
		this.touchState = new PanelSlideAnimator(this.topLayout, this.rangeRow,
				this.modeRow, this.extraRow, this.bottomLayout, this.divider, this.buttonIndex, this.extraRows);
		// Sorting comes before loading, so the selected index refers to the sorted order.
		Collections.sort(items, new ScheduleOrderComparator());
		int selectedIndex = getSelectedIndex();
		// Only indexes 1 to 6 load an entry, each case passing its own value. Any other index
		// leaves the controls and the baseline unset.
		switch (selectedIndex) {
		case 1:
			this.applyItemAt(items, 1);
			break;
		case 2:
			this.applyItemAt(items, 2);
			break;
		case 3:
			this.applyItemAt(items, 3);
			break;
		case 4:
			this.applyItemAt(items, 4);
			break;
		case 5:
			this.applyItemAt(items, 5);
			break;
		case 6:
			this.applyItemAt(items, 6);
			break;
		default:
			break;
		}
		// Without fan control the level is "-9". It is read only inside branches guarded by
		// fanEnabled.
		String fanLevel = "";
		if (this.fanEnabled) {
			fanLevel = fanRateView.selectedLevel;
		} else {
			fanLevel = "-9";
		}
		String time = timeText2;
		String modeCode = tempControl.currentMode;
		boolean powerOn = tempControl.powerOn;
		divider.setVisibility(View.GONE);
		setTimeText(time);
		String displayText;
		// With power on, the mode code picks the mode label and how the temperature is shown.
		// Modes 0 to 2 show a temperature, modes 3 to 5 hide the range row, and an unknown code
		// shows neither.
		if (powerOn) {
			tempControl.setPowerImages(powerOn);
			switch (modeCode) {
			case "0":
				this.valueText.setText(R.string.text_mode_auto);
				tempControl.showMode(modeCode);
				// In auto mode the temperature may be the level -2 to 2, shown as LL, L, M, H or HH.
				switch (tempControl.currentTemp) {
				case "-2":
					displayText = "LL";
					break;
				case "2":
					displayText = "HH";
					break;
				case "-1":
					displayText = "L";
					break;
				case "0":
					displayText = "M";
					break;
				case "1":
					displayText = "H";
					break;
				default:
					try {
						displayText = tempControl.currentTemp;
						// In Celsius the value is cut at the decimal point, so "25.5"
						// shows "25". Otherwise it is converted to Fahrenheit. A value that cannot
						// be parsed shows "-".
						if (MainActivity.getNetController().isCelsius()) {
							if (displayText.contains(".")) {
								displayText = displayText.substring(0, displayText.indexOf("."));
							}
						} else {
							displayText = String.valueOf(TemperatureCodec.celsiusToFahrenheit(Double
									.parseDouble(tempControl.currentTemp)));
						}
					} catch (NumberFormatException e) {
						this.getClass().getSimpleName();
						displayText = "-";
					}
					break;
				}
				if (this.fanEnabled) {
					fanRateView.restoreSelection(fanLevel, OperationMode.Auto);
				}
				this.modeText.setText(displayText);
				break;
			// Cool and heat show the temperature the same way as the default case of auto, without
			// the level names.
			case "1":
				this.valueText.setText(R.string.text_mode_cool);
				tempControl.showMode(modeCode);
				try {
					displayText = tempControl.currentTemp;
					if (MainActivity.getNetController().isCelsius()) {
						if (displayText.contains(".")) {
							displayText = displayText.substring(0, displayText.indexOf("."));
						}
					} else {
						displayText = String.valueOf(TemperatureCodec.celsiusToFahrenheit(Double
								.parseDouble(tempControl.currentTemp)));
					}
					this.modeText.setText(displayText);
				} catch (NumberFormatException e) {
					this.getClass().getSimpleName();
					this.modeText.setText("-");
				}
				if (this.fanEnabled) {
					fanRateView.restoreSelection(fanLevel, OperationMode.Cool);
				}
				break;
			case "2":
				this.valueText.setText(R.string.text_mode_heat);
				tempControl.showMode(modeCode);
				try {
					displayText = tempControl.currentTemp;
					if (MainActivity.getNetController().isCelsius()) {
						if (displayText.contains(".")) {
							displayText = displayText.substring(0, displayText.indexOf("."));
						}
					} else {
						displayText = String.valueOf(TemperatureCodec.celsiusToFahrenheit(Double
								.parseDouble(tempControl.currentTemp)));
					}
					this.modeText.setText(displayText);
				} catch (NumberFormatException e) {
					this.getClass().getSimpleName();
					this.modeText.setText("-");
				}
				if (this.fanEnabled) {
					fanRateView.restoreSelection(fanLevel, OperationMode.Heat);
				}
				break;
			case "3":
				this.valueText.setText(R.string.text_mode_fan);
				tempControl.showMode(modeCode);
				this.rangeRow.setVisibility(View.INVISIBLE);
				if (this.fanEnabled) {
					fanRateView.restoreSelection(fanLevel, OperationMode.Fan);
				}
				break;
			case "4":
				this.valueText.setText(R.string.text_mode_dry);
				tempControl.showMode(modeCode);
				this.rangeRow.setVisibility(View.INVISIBLE);
				if (this.fanEnabled) {
					// Dry mode always sets the selector to level 10, and restoreSelection
					// lights that level.
					if (!fanLevel.equals("10")) {
						fanRateView.selectedLevel = "10";
					}
					fanRateView.restoreSelection(fanRateView.selectedLevel, OperationMode.Dry);
				}
				break;
			case "5":
				this.valueText.setText(R.string.text_mode_humidity);
				tempControl.showMode(modeCode);
				this.rangeRow.setVisibility(View.INVISIBLE);
				if (this.fanEnabled) {
					fanRateView.restoreSelection(fanLevel, OperationMode.Humidity);
				}
				break;
			default:
				break;
			}
		} else {
			// With power off no mode label is set, but the stored temperature is still written to
			// modeText.
			tempControl.setPowerImages(powerOn);
			try {
				displayText = tempControl.currentTemp;
				if (MainActivity.getNetController().isCelsius()) {
					if (displayText.contains(".")) {
						displayText = displayText.substring(0, displayText.indexOf("."));
					}
				} else {
					displayText = String.valueOf(TemperatureCodec.celsiusToFahrenheit(Double
							.parseDouble(tempControl.currentTemp)));
				}
				this.modeText.setText(displayText);
			} catch (NumberFormatException e) {
				this.getClass().getSimpleName();
				this.modeText.setText("-");
			}
		}
		// Final panel state: power off collapses every row and clears every animator flag.
		final boolean isOff = !powerOn;
		if (isOff) {
			this.topLayout.setVisibility(View.GONE);
			this.rangeRow.setVisibility(View.GONE);
			this.modeRow.setVisibility(View.GONE);
			this.extraRow.setVisibility(View.GONE);
			this.touchState.setShown(false);
			this.touchState.setHeaderShown(false);
			this.touchState.setReverse(false);
			this.touchState.setSecondaryShown(false);
			this.touchState.setTertiaryShown(false);
		} else if (powerOn && modeCode.equals("0") || modeCode.equals("1") || modeCode.equals("2")) {
			// buttonIndex 0 also opens the secondary and tertiary panels, 2 calls activateExtra,
			// and 1 adds nothing.
			if (this.buttonIndex == 0) {
				this.touchState.setSecondaryShown(true);
				this.touchState.setTertiaryShown(true);
			} else if (this.buttonIndex == 2) {
				this.touchState.activateExtra();
			}
			this.touchState.setShown(true);
			this.touchState.setHeaderShown(true);
		} else if (modeCode.equals("3") || modeCode.equals("4") || modeCode.equals("5")) {
			this.rangeRow.setVisibility(View.GONE);
			this.touchState.setShown(true);
			this.touchState.setHeaderShown(false);
			this.touchState.setReverse(true);
			if (this.buttonIndex == 0) {
				this.touchState.setSecondaryShown(true);
				this.touchState.setTertiaryShown(true);
			} else if (this.buttonIndex == 2) {
				this.touchState.activateExtra();
			}
		}
		this.activity.setTitleAndNavMode(getString(R.string.title_scheduler), 3);
		// setHasOptionsMenu makes the framework call onCreateOptionsMenu, which adds the save
		// button.
		setHasOptionsMenu(true);
		return this.rootView;
	}
}
