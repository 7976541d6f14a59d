/*
 * Adds a timed demand entry to one or more weekdays, or edits or deletes an existing one, working
 * on the per-day maps in settings.schedules, which are keyed by minute of day. onCreateView reads
 * the add or edit action from the arguments and, when editing, preloads hour, minute and level
 * from entry. It also wires the time picker, the level radio group, the delete button and seven
 * day toggle buttons. The radio group sets level, the picker sets hour and minute, and each day
 * button's tag records whether that day is picked. The save action from the options menu checks
 * the chosen time against existing keys, writes the result and pops the back stack.
 */
package jp.co.peldarel.wwapp.view.demand;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import ao.peldarel.remoapp.MainActivity;
import ao.peldarel.remoapp.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import jp.co.peldarel.dknetlib.demand.DemandEntry;
import jp.co.peldarel.dknetlib.demand.TimeOfDay;
import jp.co.peldarel.dknetlib.a.a.schedule.DayOfWeek;
import jp.co.peldarel.wwapp.view.schedule.CustomTimePickerDialog;
import jp.co.peldarel.wwapp.view.unitcontrol.ControlUtils;

/**
 * Registered as the level radio group's listener; onTouch overrides the superclass handler and
 * also receives the day buttons' touches.
 */
public final class ScheduleEditFragment extends DayScheduleFragment implements RadioGroup.OnCheckedChangeListener {
    /**
     * Value of the "FragmentTag" argument: "add" selects add mode, and any other value selects
     * edit mode, which requires entry to be set.
     */
    String action;
    private int hour;
    private int minute;
    /**
     * Level chosen in the radio group: 0, 40, 50 or 70, written by onCheckedChanged.
     */
    private int level;
    /**
     * Level of the edited entry, normalised to the radio value for the three power bands so that
     * an untouched edit compares equal to level.
     */
    private int savedLevel;
    private String timeText;
    protected CustomTimePickerDialog timePicker;
    private TextView timeView;
    /**
     * Entry being edited, set by a row click in refreshLayouts; edit mode and delete dereference
     * it, so it must be non-null there.
     */
    private DemandEntry entry;

    private ArrayList<Button> dayButtons = new ArrayList<>();
    /**
     * Lets the save path read each day's picked tag by day rather than by view.
     */
    private HashMap<DayOfWeek, Button> dayButtonMap = new HashMap<>();
    /**
     * Sunday-to-Saturday order used when locking day buttons in onCreateView.
     */
    private ArrayList<DayOfWeek> weekdays = new ArrayList<>(Arrays.asList(
            DayOfWeek.Sun, DayOfWeek.Mon, DayOfWeek.Tue, DayOfWeek.Wed,
            DayOfWeek.Thu, DayOfWeek.Fri, DayOfWeek.Sat
    ));

    /**
     * Shows the dialog only while the fragment is attached, because the builder needs the
     * activity. The OK button just dismisses it, and the caller leaves the screen open so another
     * time can be chosen.
     */
    private void showConflictDialog() {
        if (isAdded()) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
            dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int id) {
                }
            });
            dialogBuilder.setTitle(R.string.caution);
            dialogBuilder.setMessage(R.string.time_conflict);
            dialogBuilder.create().show();
        }
    }

    /**
     * Appends one row per entry for every day present in schedules, in the map's key order, to
     * that day's layout. Clicking a row stores its entry and navigates to "edit".
     */
    final void refreshLayouts() {
        for (DayOfWeek dayOfWeek : DayOfWeek.values()) {
            if (this.schedules.containsKey(dayOfWeek)) {
                for (Map.Entry<Integer, DemandEntry> mapEntry : this.schedules.get(dayOfWeek).entrySet()) {
                    DemandEntry demandEntry = mapEntry.getValue();
                    DemandRowView rowView = new DemandRowView(this, demandEntry);
                    LinearLayout layout = rowView.rowView;
                    final Map.Entry<Integer, DemandEntry> finalMapEntry = mapEntry;
                    layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            ScheduleEditFragment.this.entry = finalMapEntry.getValue();
                            ScheduleEditFragment.this.navigateTo("edit");
                        }
                    });
                    // dayLayoutMap must hold a layout for every day that has entries; otherwise
                    // addView is called on null.
                    LinearLayout rowLayout = dayLayoutMap.get(dayOfWeek);
                    rowLayout.addView(layout);
                }
            }

        }
    }


    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
        // Radio ids map onto levels that levelLabel reads back: semiauto 40 is low power (1–49),
        // schedule 50 is middle (50–69), auto 70 is high (70 and up), and manual 0 is prohibition.
        // An unknown id falls back to 0.
        switch (checkedId) {
            case R.id.radio_auto:
                this.level = 70;
                break;
            case R.id.radio_manual:
                this.level = 0;
                break;
            case R.id.radio_schedule:
                this.level = 50;
                break;
            case R.id.radio_semiauto:
                this.level = 40;
                break;

            default:
                this.level = 0;
                return;
        }

        return;
    }


    @Override
    public final void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_schedule_global, menu);

        MenuItem item = menu.findItem(R.id.menu_save);
        // The save item uses a custom image button as its action view, so its look and click are
        // wired here.
        final ImageButton actionButton = (ImageButton) item.getActionView();
        actionButton.setImageResource(R.drawable.save_default);
        actionButton.setBackgroundColor(Color.argb(0, 0, 0, 0));
        actionButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View v, MotionEvent event) {
                int imageId;
                // 0 is ACTION_DOWN and 1 is ACTION_UP; other actions leave the image alone.
                // Returning false lets the click listener still fire.
                if (event.getAction() == 0) {
                    imageId = R.drawable.save_tap;
                } else {
                    if (event.getAction() == 1) {
                        imageId = R.drawable.save_default;
                    } else {
                        return false;
                    }
                }

                actionButton.setImageResource(imageId);
                return false;
            }
        });
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                boolean saveOrAdd;

                // Add path: one new entry is written for every picked day.
                if (ScheduleEditFragment.this.action.equals("add")) {
                    ArrayList<DayOfWeek> daysForNewSchedule = new ArrayList<>();
                    Button button;

                    for (Map.Entry<DayOfWeek, Button> entry : dayButtonMap.entrySet()) {
                        DayOfWeek day = entry.getKey();
                        button = entry.getValue();
                        // selectedDay is always included, even though its button is locked with
                        // tag "0"; other days count only when toggled to "1". For example, on Mon
                        // with Wed and Fri toggled the list holds Mon, Wed and Fri, in HashMap
                        // iteration order.
                        if (day == selectedDay || button.getTag().equals("1")) {
                            daysForNewSchedule.add(day);
                        }
                    }

                    // Minute-of-day key, the same form the schedules maps use; 07:30 gives 7*60+30
                    // = 450.
                    int newTime = hour * 60 + minute;
                    boolean timeCanBeAdded = true;

                    // Stops at the first day that already holds this key, so nothing is added to
                    // any day when one conflicts.
                    for (DayOfWeek day : daysForNewSchedule) {
                        if (settings.schedules.keySet().contains(day)) {
                            Set<Integer> keys = settings.schedules.get(day).keySet();
                            ArrayList<Integer> timesList = new ArrayList<>(keys);
                            if (timesList.contains(newTime)) {
                                timeCanBeAdded = false;
                                showConflictDialog();
                                break;
                            }
                        }
                    }

                    if (timeCanBeAdded) {
                        // The new entries take the radio level, and popping the back stack returns
                        // to the previous screen.
                        settings.addSchedule(newTime, level, daysForNewSchedule);
                        getFragmentManager().popBackStackImmediate();
                        return;
                    }

                    return;
                }

                // Edit path: the time is compared with the entry's current key.
                int timeForSave = hour * 60 + minute;
                int timeOrig = entry.time.hour * 60 + entry.time.minute;

                String.valueOf(timeForSave);
                String.valueOf(timeOrig);

                // Nothing changed, so the screen closes without writing. For example, an entry at
                // 45 loaded as low power has savedLevel 40, and with low power still checked level
                // is 40.
                if (timeForSave == timeOrig && savedLevel == level) {
                    getFragmentManager().popBackStackImmediate();
                    return;
                }

                // The conflict check runs only when the time moved, because keeping the same key
                // cannot collide with the entry itself.
                if (timeForSave != timeOrig && settings.schedules.keySet().contains(selectedDay)) {
                    Set<Integer> keys = settings.schedules.get(selectedDay).keySet();
                    ArrayList<Integer> timesList = new ArrayList<>(keys);
                    if (timesList.contains(timeForSave)) {
                        showConflictDialog();
                        saveOrAdd = false;
                    } else {
                        saveOrAdd = true;
                    }
                } else {
                    saveOrAdd = true;
                }

                if (saveOrAdd) {
                    DemandSettings scheduleSettings = settings;
                    // The entry came from this day's map, so the map is expected to be present.
                    TreeMap<Integer, DemandEntry> dayEntries = scheduleSettings.schedules.get(selectedDay);
                    TimeOfDay newTimeOfDay = new TimeOfDay(timeForSave);
                    // entry.time is replaced only when the new TimeOfDay reports itself valid.
                    if (newTimeOfDay.isValid()) {
                        entry.time = newTimeOfDay;
                    }
                    entry.enabled = true;
                    // The level is stored in the duration field, which onCreateView later feeds to
                    // levelLabel.
                    entry.duration = level;
                    // The entry is keyed by its time, so a moved entry leaves its old slot
                    if (timeForSave != timeOrig) {
                        dayEntries.remove(Integer.valueOf(timeOrig));
                    }
                    // Runs after the old key is removed so the entry sits under the new key only;
                    // with an unchanged time, put simply replaces it in place.
                    dayEntries.put(timeForSave, entry);
                    // Passes the selected day's dayKeys value from settings to the entry.
                    entry.setState(scheduleSettings.dayKeys.get(selectedDay));
                    getFragmentManager().popBackStackImmediate();
                }
            }
        });
    }


    @Override
    public final View onCreateView(LayoutInflater inflater,
                                   ViewGroup container, Bundle savedInstanceState) {
        // Decides between add and edit for all the setup below and for the save action.
        action = this.getArguments().getString("FragmentTag");

        // Add mode starts at 00:00; edit mode overwrites these from entry further down.
        this.hour = 0;
        this.minute = 0;

        ScrollView rootView = (ScrollView) inflater.inflate(R.layout.fragment_edit_demand, container, false);
        LinearLayout mainLayout = (LinearLayout) rootView.findViewById(R.id.time_layout_demand);
        timeView = (TextView) rootView.findViewById(R.id.textSchedTime);
        LinearLayout layoutAdd = (LinearLayout) rootView.findViewById(R.id.linearLayoutAddBtns);
        LinearLayout layoutEdit = (LinearLayout) rootView.findViewById(R.id.linearLayoutEditBtns);

        Button buttonDelete = (Button) rootView.findViewById(R.id.buttonDeleteScheduleDemand);
        // Pressed colour on down (0); restored on move (2) outside the button, on up (1) and on
        // cancel (3). Returning false lets the click listener run.
        buttonDelete.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == 0) {
                    v.setBackgroundColor(activity.getResources().getColor(R.color.schedule_button_background_pressed));
                }
                if (event.getAction() == 2) {
                    if (!ControlUtils.isTouchInside(event, v)) {
                        v.setBackgroundColor(activity.getResources().getColor(R.color.schedule_button_background));
                    }
                }
                if (event.getAction() == 1 || event.getAction() == 3) {
                    v.setBackgroundColor(activity.getResources().getColor(R.color.schedule_button_background));
                }
                return false;
            }
        });
        buttonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Rebuilds the map key from the entry's time; 18:15 gives 1095.
                int timeInMins = entry.time.hour * 60 + entry.time.minute;
                DemandSettings scheduleSettings = settings;
                DayOfWeek day = selectedDay;
                TreeMap<Integer, DemandEntry> dayEntries = scheduleSettings.schedules.get(day);
                dayEntries.remove(Integer.valueOf(timeInMins));
                // A day left with no entries is dropped from schedules, so containsKey checks in
                // refreshLayouts and the save path skip it.
                if (dayEntries.size() == 0) {
                    scheduleSettings.schedules.remove(day);
                }
                // Keeps the matching per-day counter in step with the removed entry.
                switch (day) {
                    case Sun:
                        scheduleSettings.sunCount--;
                        break;
                    case Mon:
                        scheduleSettings.monCount--;
                        break;
                    case Tue:
                        scheduleSettings.tueCount--;
                        break;
                    case Wed:
                        scheduleSettings.wedCount--;
                        break;
                    case Thu:
                        scheduleSettings.thuCount--;
                        break;
                    case Fri:
                        scheduleSettings.friCount--;
                        break;
                    case Sat:
                        scheduleSettings.satCount--;
                        break;
                    default:
                        break;
                }
                getFragmentManager().popBackStackImmediate();
            }
        });

        RadioGroup levelRadioGroup = (RadioGroup) rootView.findViewById(R.id.radio_group);
        // Registered before the check calls below, so preselecting a radio sets level through
        // onCheckedChanged.
        levelRadioGroup.setOnCheckedChangeListener(this);

        // Add mode shows the add button row; edit mode shows the edit row and preloads the entry's
        // values.
        if (action.equals("add")) {
            layoutAdd.setVisibility(View.VISIBLE);
            layoutEdit.setVisibility(View.GONE);
        } else {
            String.valueOf(entry.time.hour + ":" + entry.time.minute);

            layoutAdd.setVisibility(View.GONE);
            layoutEdit.setVisibility(View.VISIBLE);

            // Zero-padded display; 9:05 shows as "09:05".
            String timeString = String.format("%02d:%02d", entry.time.hour, entry.time.minute);
            timeView.setText(timeString);
            this.hour = entry.time.hour;
            this.minute = entry.time.minute;
            this.savedLevel = entry.duration;

            // The radio is chosen by comparing the stored level's label. For example, duration 45
            // gives low power, so semiauto is checked and savedLevel becomes 40, matching the
            // level that the check produced. Duration 0 gives prohibition, and manual is checked.
            String levelString = ScheduleLabels.levelLabel(savedLevel);
            if (levelString.equals(getString(R.string.prohibition))) {
                levelRadioGroup.check(R.id.radio_manual);
            } else {
                if (levelString.equals(getString(R.string.low_power))) {
                    levelRadioGroup.check(R.id.radio_semiauto);
                    savedLevel = 40;
                } else {
                    if (levelString.equals(getString(R.string.middle_power))) {
                        levelRadioGroup.check(R.id.radio_schedule);
                        savedLevel = 50;
                    } else {
                        if (levelString.equals(getString(R.string.high_power))) {
                            levelRadioGroup.check(R.id.radio_auto);
                            savedLevel = 70;
                        }
                    }
                }
            }
        }

        TimePickerDialog.OnTimeSetListener onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hour, int minute) {
                // Picker results go into the fields that the save action turns into a
                // minute-of-day key.
                ScheduleEditFragment.this.hour = hour;
                ScheduleEditFragment.this.minute = minute;
                timeText = String.format("%02d:%02d", hour, minute);
                timeView.setText(timeText);
                // 17 is the value of Gravity.CENTER.
                timeView.setGravity(17);
            }
        };

        // Built after hour and minute are preloaded, so in edit mode it starts at the entry's
        // time.
        this.timePicker = new CustomTimePickerDialog(activity, onTimeSetListener, hour, minute);
        this.timePicker.setTitle(R.string.select_schedule_time);

        mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                CustomTimePickerDialog customTimePickerDialog = timePicker;
                int previousHours = ScheduleEditFragment.this.hour;
                int previousMinutes = ScheduleEditFragment.this.minute;
                // Resyncs the picker with the current fields so it reopens at the last chosen
                // time.
                customTimePickerDialog.updateTime(previousHours, previousMinutes);
                ScheduleEditFragment.this.timePicker.show();
            }
        });

        Button buttonSun = (Button) rootView.findViewById(R.id.buttonDaySun);
        // Each day button sends its touches to this fragment's onTouch, which toggles its tag.
        buttonSun.setOnTouchListener(this);
        dayButtons.add(buttonSun);
        Button buttonMon = (Button) rootView.findViewById(R.id.buttonDayMon);
        buttonMon.setOnTouchListener(this);
        dayButtons.add(buttonMon);
        Button buttonTue = (Button) rootView.findViewById(R.id.buttonDayTue);
        buttonTue.setOnTouchListener(this);
        dayButtons.add(buttonTue);
        Button buttonWed = (Button) rootView.findViewById(R.id.buttonDayWed);
        buttonWed.setOnTouchListener(this);
        dayButtons.add(buttonWed);
        Button buttonThu = (Button) rootView.findViewById(R.id.buttonDayThu);
        buttonThu.setOnTouchListener(this);
        dayButtons.add(buttonThu);
        Button buttonFri = (Button) rootView.findViewById(R.id.buttonDayFri);
        buttonFri.setOnTouchListener(this);
        dayButtons.add(buttonFri);
        Button buttonSat = (Button) rootView.findViewById(R.id.buttonDaySat);
        buttonSat.setOnTouchListener(this);
        dayButtons.add(buttonSat);

        // "0" means not picked and "1" means picked; the save path and onTouch read these tags.
        for (Button button : dayButtons) {
            button.setTag("0");
        }

        /*
         * Put buttons for each day into a map, 
         * so that we can have a map of days -> button in state
         */
        dayButtonMap.put(DayOfWeek.Sun, buttonSun);
        dayButtonMap.put(DayOfWeek.Mon, buttonMon);
        dayButtonMap.put(DayOfWeek.Tue, buttonTue);
        dayButtonMap.put(DayOfWeek.Wed, buttonWed);
        dayButtonMap.put(DayOfWeek.Thu, buttonThu);
        dayButtonMap.put(DayOfWeek.Fri, buttonFri);
        dayButtonMap.put(DayOfWeek.Sat, buttonSat);

        /*
         * Mark the current day and the days that already have
         * more than three entries as not selectable.
         */
        for (DayOfWeek day : weekdays) {
            Button button = dayButtonMap.get(day);
            int buttonState = 0;
            // selectedDay is always part of a new entry, so its button is locked with the
            // current-day look.
            if (day == selectedDay) {
                buttonState = R.drawable.schedule_dayofweek_current;
            } else if (settings.countFor(day) > 3) {
                buttonState = R.drawable.schedule_dayofweek_unchangable;
            } else {
                // All other days keep their touch listener and default look.
                continue;
            }
            button.setBackgroundResource(buttonState);
            button.setTextColor(resources.getColor(R.color.white));
            // Removing the listener freezes the tag at "0", so a locked day other than selectedDay
            // is never added on save.
            button.setOnTouchListener(null);
        }

        if (action.equals("add")) {
            MainActivity mainActivity = this.activity;
            int stringId = R.string.add_schedule;
            mainActivity.setTitleAndNavMode(getString(stringId), 3);
        } else {
            MainActivity mainActivity = this.activity;
            int stringId = R.string.edit_schedule;
            mainActivity.setTitleAndNavMode(getString(stringId), 3);
        }
        // Needed for onCreateOptionsMenu to run and show the save button.
        setHasOptionsMenu(true);

        return rootView;
    }


    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        // The superclass handling runs first for every touched view.
        super.onTouch(v, event);

        switch (v.getId()) {
            case R.id.buttonDeleteScheduleDemand:
                if (event.getAction() == 0) {
                    v.setBackgroundColor(activity.getResources().getColor(R.color.schedule_button_background_pressed));
                }
                if (event.getAction() == 2) {
                    if (!ControlUtils.isTouchInside(event, v)) {
                        v.setBackgroundColor(activity.getResources().getColor(R.color.schedule_button_background));
                    }
                }
                if (event.getAction() == 1 || event.getAction() == 3) {
                    v.setBackgroundColor(activity.getResources().getColor(R.color.schedule_button_background));
                    break;
                }
                break;

            case R.id.buttonDaySun:
            case R.id.buttonDayFri:
            case R.id.buttonDayTue:
            case R.id.buttonDayWed:
            case R.id.buttonDayThu:
            case R.id.buttonDaySat:
            case R.id.buttonDayMon:
            	
            	// Finds the day button that was touched.
            	for (Button button : dayButtons) {
	            	if (button.getId() == v.getId()) {
	            		switch (event.getAction()) {
		            		
		            		case MotionEvent.ACTION_DOWN:
		            			// The tapped look stays while the finger remains inside; the break
		            			// leads to the black text below.
		            			button.setBackgroundResource(R.drawable.schedule_dayofweek_tapped);
		            			break;
		            					            		                       		
		            		// Sliding off the button restores the look of its current state. Staying
		            		// inside keeps the tapped look.
		            		case MotionEvent.ACTION_MOVE:
		            			if (!ControlUtils.isTouchInside(event, button)) {
		            				if (button.getTag().equals("1")) {
		            					button.setBackgroundResource(R.drawable.schedule_dayofweek_checked);
		            					button.setTextColor(resources.getColor(R.color.white));
		            					// A picked button keeps white text, so continue skips the
		            					// black text below.
		            					continue;
		            				}
		            				button.setBackgroundResource(R.drawable.schedule_dayofweek_selected);
		            				// An unpicked button falls through to the black text below.
		            				break;
		            			}
		            			continue;
		            		
		            		case MotionEvent.ACTION_UP: {
		            			// Toggles only on a release inside the button. For example, tag
		            			// "0" becomes "1" with the checked background and white text.
		            			if (ControlUtils.isTouchInside(event, button)) {
			            			int backgroundRes;
			            			int textColorRes;
			            			String tag;
			            			
			            			if (button.getTag().equals("0")) {
			            				backgroundRes = R.drawable.schedule_dayofweek_checked;
			            				textColorRes = R.color.white;
			            				tag = "1";
			            			} else {
			            				backgroundRes = R.drawable.schedule_dayofweek_selected;
			            				textColorRes = R.color.wwapp_black;
			            				tag = "0";
			            			}
			            			button.setBackgroundResource(backgroundRes);
			            			button.setTextColor(resources.getColor(textColorRes));
			            			button.setTag(tag);
		            			}
			            		continue;
			            	}

		            		default:
		            			continue;
		            	}
	            		

	            		// Reached only after a down, or after a move outside on an unpicked
	            		// button.
	            		button.setTextColor(resources.getColor(R.color.wwapp_black));
	            		continue;
	            	}
            	}
            	break;

            default:
                break;
        }

        // Returns true, consuming every touch delivered here.
        return true;
    }
}
