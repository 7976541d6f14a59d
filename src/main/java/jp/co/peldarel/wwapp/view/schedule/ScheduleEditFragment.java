/*
 * Lets the user add, change or remove one timed schedule entry for the edited unit and write the
 * same entry to other units shown as target rows. The time picker, the mode buttons (through
 * ScheduleModePanel), the temperature dialog and the fan arrows (through ScheduleLevelPanel) set
 * hour, minute and the panel's power, mode and temperature fields. After each change,
 * updateTargets and its helper methods work out again which target rows stay selected. Saving
 * checks for time clashes and drops unchecked rows. For each remaining row it then sends that
 * row's timer, and an OK reply makes sendSchedule send the edited day schedule built with
 * fillParams. Replies are counted against the pruned targets list to decide when to report
 * failures and leave the screen, and configure must run, and rootView be set, before onCreateView.
 */
package jp.co.peldarel.wwapp.view.schedule;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import ao.peldarel.remoapp.MainActivity;
import ao.peldarel.remoapp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.dknetlib.convert.ModeHolder;
import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.ItemHolder;
import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.info.ResponseCallback;
import jp.co.peldarel.dknetlib.info.ResponseEnvelope;
import jp.co.peldarel.dknetlib.info.ValueRange;
import jp.co.peldarel.dknetlib.info.impl.Envelope;
import jp.co.peldarel.dknetlib.info.impl.MessageType;
import jp.co.peldarel.dknetlib.info.impl.RequestMode;
import jp.co.peldarel.dknetlib.info.impl.ResultCode;
import jp.co.peldarel.dknetlib.info.impl.TemperatureCodec;
import jp.co.peldarel.dknetlib.a.a.schedule.DayOfWeek;
import jp.co.peldarel.dknetlib.a.a.schedule.DaySchedule;
import jp.co.peldarel.dknetlib.a.a.schedule.ScheduleEntry;
import jp.co.peldarel.dknetlib.a.a.schedule.ScheduleTimer;
import jp.co.peldarel.dknetlib.a.a.state.AirflowMode;
import jp.co.peldarel.dknetlib.a.a.state.DeviceCapability;
import jp.co.peldarel.dknetlib.a.a.state.OperationMode;
import jp.co.peldarel.wwapp.helper.StateChecker;
import jp.co.peldarel.wwapp.view.common.DialogManager;
import jp.co.peldarel.wwapp.view.unitcontrol.ControlUtils;

/**
 * Registered as the touch listener on the eight mode buttons and, when fan rate is enabled, on the
 * seven fan views. onTouch dispatches on the view id and then rechecks the target rows.
 */
public class ScheduleEditFragment extends Fragment implements View.OnTouchListener {

    /**
     * onCreateView does every view lookup in it and returns it as the fragment's view, so it must
     * already hold the inflated layout when onCreateView runs.
     */
    protected View rootView;
    protected MainActivity activity;
    /**
     * Created once in onCreateView. The time row's click listener loads the current hour and
     * minute into it before each show.
     */
    protected CustomTimePickerDialog timePicker;


    /**
     * Taken from the unit's basic-info values under "reg", and any NullPointerException on the way
     * leaves "th". Only "jp" keeps regionLabel visible, and the value is also handed to
     * ScheduleModePanel.
     */
    protected String region = "";

    /**
     * Passed unchanged to ScheduleModePanel.handleTouch on every mode-button touch.
     */
    protected int buttonIndex;

    /**
     * The days the new entry goes to. setItemSelected adds a day without checking for duplicates
     * and removes one matching occurrence. The day-full test in updateTargets and
     * hasSelectedConflict walk this list, and sendSchedule in mode 1 uses it when it holds more
     * than one day.
     */
    protected ArrayList<DayOfWeek> selectedItems = new ArrayList<DayOfWeek>();
    /**
     * The day whose entries are checked for time clashes on target rows and edited in modes 2 and
     * 3. It is also the day of the single entry added in mode 1 when selectedItems holds one day
     * or none.
     */
    protected DayOfWeek dayEntry;
    /**
     * The last time chosen in the picker, as a two-digit hour and minute, so 7 and 5 give 07:05.
     */
    private String timeText;


    /**
     * Chooses what sendSchedule does with the day schedule: 1 adds entries, 2 rewrites the entry
     * at selectedIndex, 3 removes it, and any other value sends it unchanged. It also decides
     * which schedule sendCommand's reply passes on, whether fillParams enables the entry and how
     * failed replies are reported.
     */
    protected int mode = 0;
    /**
     * hour and minute are always compared as minutes of the day, hour * 60 + minute, so 07:30
     * becomes 450 both here and in every entry it is checked against.
     */
    protected int hour;
    protected int minute;


    /**
     * Rows for each unit the entry may be written to, possibly including the edited unit's own
     * row, which is told apart by node name. The save click prunes this list, and from then on its
     * size is the number of replies sendSchedule waits for.
     */
    protected ArrayList<ScheduleUnitRow> targets = new ArrayList<ScheduleUnitRow>();

    /**
     * The unit being edited. The row loops skip its row, and while it is null those loops change
     * nothing.
     */
    protected DeviceNode unit;

    /**
     * Read for "frate_steps" when fan rate is supported, so it must be non-null on that path.
     */
    protected HashMap<String, String> extras;


    /**
     * onTouch consumes and ignores every touch while its animating flag is set. It is also handed
     * to handleTouch.
     */
    protected PanelSlideAnimator touchState;

    /**
     * Its powerOn, currentMode and currentTemp fields are what fillParams sends and what
     * updateTargets checks rows against.
     */
    protected ScheduleModePanel tempControl;

    /**
     * Built only when fanEnabled is set at onCreateView and null otherwise. When it is null and
     * fillParams is asked to read the fan rate, fr is sent as "10".
     */
    protected ScheduleLevelPanel fanRateView;

    /**
     * Header modes the unit supports, replaced by configure. At onCreateView fan rate counts as
     * supported only when this is non-null and does not contain the AirflowMode.Unknown code.
     */
    ItemHolder<Integer> filter = new ItemHolder<Integer>();

    /**
     * Timer of the edited unit. hasSelectedConflict reads its entry at activeNo - 1, so activeNo
     * counts from 1.
     */
    protected ScheduleTimer scheduleData;
    /**
     * The day schedule that sendCommand's reply passes to sendSchedule in mode 2, in place of the
     * timer's active entry.
     */
    protected DaySchedule schedule;

    /**
     * 1-based position of the edited entry among its day's entries sorted by
     * ScheduleOrderComparator. Modes 2 and 3 read element selectedIndex - 1, so 0 throws there
     * when the day has entries.
     */
    protected int selectedIndex;

    /**
     * Set by configure, and cleared in onCreateView when the filter rules fan rate out. While it
     * is clear, fan touches change no rows and mode 2 sends fr as -9.
     */
    protected boolean fanEnabled = false;

    protected boolean wasShown = false;


    /**
     * editable and readOnly are only handed to ScheduleModePanel as values in onCreateView, so
     * changing them afterwards does not reach the panel.
     */
    protected boolean editable = false;


    /**
     * Set by sendCommand and checked by the save click, so further taps send nothing while a save
     * runs. It is cleared on a generic reply failure and in onDestroyView.
     */
    protected boolean busy = false;

    /**
     * Counts sendSchedule replies of any result. When it reaches targets.size(), that last reply
     * decides whether to report errors and pop the fragment.
     */
    private int responseCount = 0;

    /**
     * In mode 1, units whose schedule reply failed with a status not handled by its own dialog.
     * They are listed by display name in one dialog once every reply is in.
     */
    ArrayList<DeviceNode> failedUnits = new ArrayList<DeviceNode>();

    /**
     * Set by sendCommand, and while it is set a successful reply pops this fragment. Outside mode
     * 1 the first pop clears it, so later replies do not pop again; showError's OK button also
     * pops while it is set.
     */
    protected boolean popOnFinish = false;

    protected boolean readOnly = false;

    /**
     * Set true by the centre fan arrow and false by the other fan views. It is passed as each to
     * updateTargets after time, temperature, cool-mode and fan changes.
     */
    protected boolean pending = false;


    /**
     * Entry limit per day. A target row not marked unlimited whose store already holds exactly
     * this many entries for a selected day is marked dirty and deselected.
     */
    private int maxItems = 6;

    /**
     * Writes the editor's time onto entry and fills the two maps that are later given to applyMain
     * and applySwing. The time is stored as minutes of the day, so 18:45 becomes 1125. mainParams
     * gets pow, mod, tmp, fr, fd and hum, and swingParams gets spmod and sppow with fixed values.
     */
    private void fillParams(final ScheduleEntry entry,
                            final HashMap<String, String> mainParams,
                            final HashMap<String, String> swingParams,
                            final boolean readFanRate) {

        final int scheduledTime = (hour * 60) + minute;
        entry.setTime(scheduledTime);
        // Only mode 1 turns the entry on; an edited entry keeps its enabled state.
        if (mode == 1) {entry.enabled = true;}


        mainParams.put("pow", tempControl.powerOn ? "1" : "0");

        // From here on, mode is this local string holding the panel's current mode, not the field
        // tested on the line above.
        final String mode = tempControl.currentMode;
        mainParams.put("mod", mode);


        String tmpValue;
        try {
            // The temperature is sent in tenths and truncated, so "25.5" gives 255 and "25.55"
            // gives 255. The auto levels -2 to 2 (LL to HH) are sent as they are.
            double tmp = Double.parseDouble(tempControl.currentTemp);
            // A value from -2 to 2 is truncated but not scaled, so "1.5" gives 1 and not 15.
            tmpValue = String.valueOf ( (int) (tmp >= -2 && tmp <= 2 ? tmp : tmp * 10));


        } catch (final NumberFormatException e) {
            final String currentTemp = tempControl.currentTemp;
            switch (currentTemp) {
            case "-2":
                tmpValue = "-2";
                break;
            case "-1":
                tmpValue = "-1";
                break;
            case "0":
                tmpValue = "0";
                break;
            case "1":
                tmpValue = "1";
                break;
            case "2":
                tmpValue = "2";
                break;
            case "--":
                tmpValue = "-9";
                break;
            default:
                tmpValue = "-9";
            }
        }

        // Modes "3" and "4" send "----" instead of a temperature.
        if (!mode.equals("3") && !mode.equals("4") ) { mainParams.put("tmp", tmpValue);} else
        {
            mainParams.put("tmp","----");

        }

        // With readFanRate false, fr is -9. Otherwise it is the panel's selected level, or "10"
        // when there is no panel.
        if (readFanRate) {
            if (fanRateView != null) {
                mainParams.put("fr", fanRateView.selectedLevel);
            } else {
            mainParams.put("fr", "10");
            }
        } else {
            mainParams.put("fr", "-9");
        }

        mainParams.put("fd", "-9");

        mainParams.put("hum", "-9");

        swingParams.put("spmod", "-9");
        swingParams.put("sppow", "0");
    }

    /**
     * highlighted, visible, active and dirty each hold a row deselected for a separate reason, and
     * a row is reselected only when none of the others holds. The fragment's own unit and locked
     * or course (day full) rows are left alone. With each set, rows without showHeader are
     * deselected and marked highlighted; otherwise the mark is cleared.
     */
    private void refreshTargets(final boolean each) {
        for (final ScheduleUnitRow currentUnit : targets) {
            if (unit != null) {
                if (currentUnit != null) {
                    if (!unit.name.equals(currentUnit.scheduleData.node.name)) {
                        if (!currentUnit.locked && !currentUnit.course) {
                            if (each) {
                                if (!currentUnit.scheduleData.showHeader) {
                                    currentUnit.setSelectedState(false);
                                    currentUnit.highlighted = true;
                                }
                            } else {
                                currentUnit.highlighted = false;
                                if (!currentUnit.active && !currentUnit.dirty && !currentUnit.visible) {
                                    currentUnit.setSelectedState(true);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * This follows the same pattern for fan rate. It covers only rows with unitOnline, uses
     * visible as its mark and trackingEnabled as its test.
     */
    private void refreshFanTargets(final boolean each) {
        for (final ScheduleUnitRow currentUnit : targets) {
            if (unit != null) {
                if (currentUnit != null) {
                    if (!unit.name.equals(currentUnit.scheduleData.node.name)) {
                        if (!currentUnit.locked && !currentUnit.course) {
                            // Rows whose unit is offline keep their visible mark whatever each is.
                            if (currentUnit.scheduleData.unitOnline) {
                                if (each) {
                                    if (!currentUnit.scheduleData.trackingEnabled) {
                                        currentUnit.setSelectedState(false);
                                        currentUnit.visible = true;
                                    }
                                } else {
                                    currentUnit.visible = false;
                                    if (!currentUnit.active && !currentUnit.dirty && !currentUnit.highlighted) {
                                        currentUnit.setSelectedState(true);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Turns currentTemp into a whole number in the user's unit for range checks. Celsius text is
     * truncated, so "25.5" gives 25, and in Fahrenheit mode TemperatureCodec converts the value
     * first. Non-numeric text returns null, which makes updateTargets skip its range test.
     */
    private Integer parseSetpoint(final String temp) {
        try {
            final double value = Double.parseDouble(temp);
            return MainActivity.getNetController().isFahrenheit() ? TemperatureCodec.celsiusToFahrenheit(value) : (int) value;
        } catch (final NumberFormatException e) {
            return null;
        }
    }

    protected final int getSelectedIndex() {
        return selectedIndex;
    }

    protected  final void setSelectedIndex(final int index) {
        selectedIndex = index;
    }


    /**
     * Rechecks every target row against the current time, days, mode, temperature and fan setting
     * and sets its selection. With power off no test runs and every row, the edited unit's own
     * included, is selected. With power on, another unit's row stops at the first failing test, in
     * this order: time clash, day full, mode not allowed, temperature out of range, then fan
     * tracking when each is true. The edited unit's own row stops after the day-full step and
     * keeps its selection. each must not be null once a row reaches the fan step.
     */
    final void updateTargets(final Boolean each) {
        for (final ScheduleUnitRow currentUnit : targets) {
            if (unit != null) {
                if (currentUnit != null) {
                    boolean lock = false;

                    if (tempControl.powerOn) {
                        if (!unit.name.equals(currentUnit.scheduleData.node.name)) {
                            // A row without timer data cannot be checked for clashes, so it is
                            // deselected and skipped.
                            if (currentUnit.scheduleData.timerSetting == null)  {currentUnit.setSelectedState(false);  continue;}

                            // Entries of the row's active timer entry on dayEntry; activeNo counts
                            // from 1. Any entry at the same minute of the day is a clash: an entry
                            // at 07:30 clashes with an edit set to 07:30, since both give 450.
                            final ArrayList<ScheduleEntry> entries = currentUnit.scheduleData.timerSetting.getEntry(currentUnit.scheduleData.timerSetting.activeNo - 1).getEntriesFor(dayEntry);
                            Collections.sort(entries, new ScheduleOrderComparator());
                            boolean conflicts = false;

                            for (int i = 0; i < entries.size(); i++) {
                                final ScheduleEntry entry = entries.get(i);
                                final int t = (entry.time.hour * 60) + entry.time.minute;
                                if (t == (hour * 60) + minute) {
                                    conflicts = true;
                                }
                            }

                            // active marks a time clash. A row without a clash is selected again
                            // only if highlighted, dirty and visible are all clear.
                            if (conflicts) {
                                currentUnit.setSelectedState(false);
                                currentUnit.active = true;
                                continue;
                            } else {
                                currentUnit.active = false;
                                if (!currentUnit.highlighted && !currentUnit.dirty && !currentUnit.visible) {
                                    currentUnit.setSelectedState(true);
                                }
                            }
                        }



                        // Day-full test over every selected day. The first day whose store holds
                        // maxItems entries marks the row dirty and ends the loop, while a day with
                        // room selects the row again. dirty is not cleared in this method.
                        for (int j = 0; j < selectedItems.size(); j++) {
                            final DayOfWeek day = selectedItems.get(j);
                            if (!currentUnit.scheduleData.node.name.equals(unit.name)) {
                                if (!currentUnit.scheduleData.unlimited && currentUnit.scheduleData.scheduleStore.getEntriesFor(day).size() == maxItems) {
                                    currentUnit.setSelectedState(false);
                                    currentUnit.dirty = true;
                                    lock = true;
                                    break;
                                } else {
                                    currentUnit.setSelectedState(true);
                                }
                            }
                        }

                        if (lock) {
                            continue;
                        }



                        // Compared in the unit the bounds below are given in.
                        final Integer ctemp = parseSetpoint(tempControl.currentTemp);

                        if (unit.name.equals(currentUnit.scheduleData.node.name)) {
                            continue;
                        }

                        // Locked and course rows skip the mode test. Any other row whose unit does
                        // not allow the mode is unchecked as well as deselected, so the save click
                        // drops it.
                        if (!currentUnit.locked && !currentUnit.course) {
                            if (currentUnit.isAllowedValue(tempControl.currentMode)) {

                                currentUnit.setSelectedState(true);
                            } else {
                                currentUnit.checked = false;
                                currentUnit.setSelectedState(false);
                                continue;
                            }

                        }

                        if (tempControl.powerOn) {
                            // Range test for modes "0", "1" and "2" with a numeric temperature.
                            // getDisplayValueForMode gives the lower bound and getSetpointForMode
                            // the upper, both inclusive, so with bounds 18 and 30 a value of 31
                            // unchecks the row and 30 keeps it.
                            if (ctemp != null && (tempControl.currentMode.equals("0") || tempControl.currentMode.equals("1") || tempControl.currentMode.equals("2"))) {

                                final int slave = currentUnit.getDisplayValueForMode(tempControl.currentMode);
                                final int master = currentUnit.getSetpointForMode(tempControl.currentMode);


                                if (ctemp > master || ctemp < slave) {
                                    currentUnit.checked = false;
                                    currentUnit.setSelectedState(false);
                                    continue;
                                } else {
                                    currentUnit.setSelectedState(true);
                                }
                            }
                        }



                        // Offline rows stop here and keep the selection the steps above gave them.
                        if (!currentUnit.scheduleData.unitOnline) {
                            continue;
                        }

                        // With each set, a row without trackingEnabled is deselected. With each
                        // clear, the visible mark is lifted and the row is selected below unless
                        // active, dirty or highlighted is set.
                        if (each) {
                            if (!currentUnit.scheduleData.trackingEnabled) {
                                currentUnit.visible = false;
                                currentUnit.setSelectedState(false);
                                continue;
                            }
                        } else {
                            currentUnit.visible = false;
                            if (currentUnit.active || currentUnit.dirty || currentUnit.highlighted) {
                                continue;
                            }
                        }

                    }

                    // Reached by every row when power is off, and with power on only by other
                    // units' rows that passed every test.
                    currentUnit.setSelectedState(true);
                }
            }
        }
    }

    /**
     * timeLabel exists only after onCreateView, so this must not be called before the view is
     * created.
     */
    protected final void setTimeText(final String text) {
        timeLabel.setText(text);
    }

    /**
     * Removing a day that is not in the list leaves the list unchanged.
     */
    public final void setItemSelected(final DayOfWeek day, final boolean isSelected) {
        if (isSelected) {
            selectedItems.add(day);}
        else {
            selectedItems.remove(day);

        }
    }

    /**
     * Shows a warning that cannot be cancelled, and returns at once if the fragment is no longer
     * attached. UNKNOWN gets one of two messages depending on whether the edited unit's config is
     * read-only, LPW_NG gets its own message, and any other code the general error. The OK button
     * pops this fragment while popOnFinish is set.
     */
    public final void showError(final ResultCode resultCode)
    {

        if (!this.isAdded()) { return; }

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setCancelable(false);
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                if (popOnFinish) {
                    getFragmentManager().popBackStack();
                }
            }
        });

        if (resultCode.equals(ResultCode.UNKNOWN)) {
            if (!unit.config.readOnly) {

                builder.setTitle(activity.getResources().getString(R.string.dialog_title_warning));
                builder.setMessage(activity.getResources().getString(R.string.dialog_error_lan_temp));
            } else {
                builder.setTitle(activity.getResources().getString(R.string.dialog_title_warning));
                builder.setMessage(activity.getResources().getString(R.string.dialog_error_scheduleunit));
            }

            builder.show(); return;
        }

        if (resultCode.equals(ResultCode.LPW_NG)) {
            builder.setTitle(activity.getResources().getString(R.string.dialog_title_warning));
            builder.setMessage(activity.getResources().getString(R.string.dialog_message_lpw_ng));

            builder.show(); return;
        }


        builder.setTitle(getResources().getString(R.string.dialog_title_warning));
        builder.setMessage(getResources().getString(R.string.dialog_error_general));


        builder.show(); return;


    }

    /**
     * First request of a save for one target unit. It marks this fragment and the activity busy,
     * then sends the given timer with id SWING through the transport's retry path. onSuccess does
     * nothing. onFailure reads the status, and an OK status there chains to sendSchedule with the
     * same unit and fan flag.
     */
    public final void sendCommand(final DeviceNode unit, final ScheduleTimer timerData, final boolean isFanChanged) {
        busy = true;
        activity.busy = true;
        popOnFinish = true;

        Envelope message = new ModeHolder();
        message.id = RequestMode.SWING;

        message.callback = new ResponseCallback() {


            @Override
            public void onSuccess(final RequestInfo request, final ResponseEnvelope response) {

            }

            @Override
            public void onFailure(final RequestInfo request, final ResponseEnvelope response) {

                final ResultCode result = response.getStatus();

                if (result == ResultCode.OK) {
                    if (mode == 2) {
                        sendSchedule(unit, schedule, isFanChanged);
                    } else {
                        sendSchedule(unit, timerData.getEntry(timerData.activeNo - 1), isFanChanged);
                    }
                    return;
                }


                if (result == ResultCode.AUTH_NG) {

                    if (StateChecker.isFlagged(request)) {

                        MainActivity.uiHandler.post(new Runnable () {
                            @Override
                            public final void run() {

                                DialogManager.getInstance().showRestartDialog(2);

                            }
                        });
                        return;

                    } else {

                        MainActivity.uiHandler.post(new Runnable () {
                            @Override
                            public final void run() {

                                DialogManager.getInstance().showBackStackDialog();
                            }
                        });
                        return;
                    }
                }

                if (result == ResultCode.TRUST_NG) {

                    MainActivity.uiHandler.post(new Runnable () {
                        @Override
                        public final void run() {

                            DialogManager.getInstance().showLogoutDialog(2);
                        }
                    });
                    return;
                }

                if (result == ResultCode.EXPIRE || result == ResultCode.ACCOUNT_NG) {

                    // This dialog is called directly on the callback's thread, while the other
                    // dialogs here are posted to the UI thread.
                    DialogManager.getInstance().showDeferredDialog();
                    return;
                }


                // Only this generic failure path clears busy, so the save button works again after
                // the step dialog. The paths above leave busy set.
                busy = false;
                activity.busy = false;
                activity.runOnUiThread(new Runnable () {
                    @Override
                    public final void run() {
                        DialogManager.getInstance().showStepDialog(1);

                    }
                });
            }
        };
        // enabled is set on the passed timer object itself before it is sent.
        timerData.enabled = true;
        message.result = timerData;

        DeviceSession.getTransport().handleRequestRetry(unit, message);
    }

    /**
     * Second request of a save. It applies the edit chosen by mode to a DaySchedule constructed
     * from timerData and sends it with id POWER. An OK reply adds the unit's name to the schedule
     * fragment's pending ids. Two targets in mode 2: the first OK pops and clears popOnFinish, so
     * the second OK only records its id.
     */
    public void sendSchedule(final DeviceNode unit, final DaySchedule timerData,  final boolean isFanChanged) {
        final Envelope message = new ModeHolder();
        final DaySchedule data = new DaySchedule(timerData);

        message.id = RequestMode.POWER;
        message.callback = new ResponseCallback() {


            @Override
            public final void onSuccess(final RequestInfo request, final ResponseEnvelope response) {
            }


            @Override
            public final void onFailure(final RequestInfo request, final ResponseEnvelope response) {

                final ResultCode resultCode = response.getStatus();
                responseCount++;

                if (resultCode == ResultCode.OK) {

                    // In mode 1 a success pops nothing here; the pop waits until every reply is
                    // in.
                    if (mode == 1) {
                        MainActivity.getScheduleFragment().addPendingId(unit.name);
                    } else {

                        MainActivity.getScheduleFragment().addPendingId(unit.name);
                        if (popOnFinish) {
                            getFragmentManager().popBackStack();
                            activity.busy = false;
                            popOnFinish = false;
                        }
                    }
                } else {

                    if (resultCode == ResultCode.AUTH_NG) {

                        if (StateChecker.isFlagged(request)) {
                            MainActivity.uiHandler.post(new Runnable () {
                                @Override
                                public final void run() {
                                    DialogManager.getInstance().showRestartDialog(2);
                                }
                            });

                        } else {
                            MainActivity.uiHandler.post(new Runnable () {
                                @Override
                                public final void run() {
                                    DialogManager.getInstance().showBackStackDialog();
                                }
                            });
                        }
                    } else if (resultCode == ResultCode.TRUST_NG) {
                        MainActivity.uiHandler.post(new Runnable () {
                            @Override
                            public final void run() {
                                DialogManager.getInstance().showLogoutDialog(2);
                            }
                        });
                    } else if ((resultCode == ResultCode.EXPIRE) || (resultCode == ResultCode.ACCOUNT_NG)) {
                        DialogManager.getInstance().showDeferredDialog();

                    } else {
                        // In mode 1 failed units are collected and reported together once every
                        // response is in. Other modes show an error for each failed response, except
                        // with a single target, whose error the completion below shows.
                        if (mode == 1) {
                            failedUnits.add(unit);
                        } else if (targets.size() != 1) {
                            MainActivity.uiHandler.post(new Runnable () {
                                @Override
                                public final void run() {
                                    showError(response.getStatus());
                                }
                            });
                        }
                    }
                }

                // Runs on the reply that makes responseCount equal the pruned targets size. With
                // one target, a failure shows its error here and a success pops if popOnFinish is
                // still set. With several targets, mode-1 failures are listed in one dialog before
                // popping; otherwise the fragment pops only while popOnFinish holds.
                if (responseCount == targets.size()) {

                    if (targets.size() == 1) {
                        if (!response.getStatus().equals(ResultCode.OK)) {
                            MainActivity.uiHandler.post(new Runnable () {
                                @Override
                                public final void run() {
                                    showError(response.getStatus());
                                }
                            });

                            return;


                        } else if (popOnFinish) {

                            getFragmentManager().popBackStack();
                            activity.busy = false;
                            return;
                        }
                    } else {

                        if (failedUnits.size() > 0) {

                            MainActivity.uiHandler.post(new Runnable () {
                                @Override
                                public final void run() {
                                    StringBuffer builder = new StringBuffer();
                                    for (DeviceNode unit : failedUnits) {
                                        builder.append(ControlUtils.getDisplayName(unit)).append("\n");
                                    }
                                    String result = builder.toString();
                                    DialogManager.getInstance().showMessageDialog(0, result);

                                    getFragmentManager().popBackStack();

                                }
                            });

                            return;

                        } else if (popOnFinish) {
                            getFragmentManager().popBackStack();
                            activity.busy = false;
                            return;
                        }
                    }
                }
            }
        };


        // With more than one selected day, mode 1 adds one new entry per day, all at the same
        // time, so Monday and Wednesday give two entries at hour:minute. Otherwise it adds a
        // single entry for dayEntry.
        if (mode == 1) {
            final DayOfWeek day = dayEntry;

            if (selectedItems.size() > 1) {
                for (int i = 0; i < selectedItems.size(); i++) {
                    final DayOfWeek d = selectedItems.get(i);

                    final ScheduleEntry entry = new ScheduleEntry(d);
                    entry.day = d;

                    final HashMap<String, String> main = new HashMap<String, String>();
                    final HashMap<String, String> swing = new HashMap<String, String>();
                    // The save click passes each row's unitOnline down as isFanChanged, so an
                    // offline unit sends fr as -9.
                    fillParams(entry, main, swing, isFanChanged);

                    entry.applyMain(main);
                    entry.applySwing(swing);
                    data.addEntry(entry);
                }
            } else {
                final ScheduleEntry entry = new ScheduleEntry(day);
                entry.day = day;
                final HashMap<String, String> main = new HashMap<String, String>();
                final HashMap<String, String> swing = new HashMap<String, String>();
                fillParams(entry, main, swing, isFanChanged);

                entry.applyMain(main);
                entry.applySwing(swing);
                data.addEntry(entry);
            }
        } else if (mode == 2) {

            // Mode 2 rewrites the entry at selectedIndex in the sorted day list, time included,
            // and uses fanEnabled instead of isFanChanged to decide whether to read the fan level.
            // selectedIndex must lie between 1 and that day's number of entries.
            final DayOfWeek day = dayEntry;
            final int idx = selectedIndex;
            final ArrayList<ScheduleEntry> entries = data.getEntriesFor(day);
            Collections.sort(entries, new ScheduleOrderComparator());

            final HashMap<String, String> main = new HashMap<String, String>();
            final HashMap<String, String> swing = new HashMap<String, String>();
            fillParams(entries.get(idx - 1), main, swing, fanEnabled);
            entries.get(idx - 1).applyMain(main);
            entries.get(idx - 1).applySwing(swing);
        } else if (mode == 3) {
            // Mode 3 removes the entry at selectedIndex from the entries map, under the key day +
            // "_" + time. An index past the last entry removes nothing.
            final DayOfWeek day = dayEntry;
            final int idx = selectedIndex;
            final ArrayList<ScheduleEntry> entries = data.getEntriesFor(day);
            Collections.sort(entries, new ScheduleOrderComparator());

            if (entries.size() > 0) {
                if (entries.size() > idx - 1) {
                    final ScheduleEntry key = entries.get(idx - 1);
                    final String str = key.day.toString() + "_" + key.time.toString();
                    data.entries.remove(str);
                }
            }
        }
        message.result = data;

        DeviceSession.getTransport().handleRequestRetry(unit, message);
    }

    /**
     * Stores the options that onCreateView reads, so it must run before the view is created.
     * onCreateView then resets wasShown to false.
     */
    public final void configure(final boolean fanEnabled,
                                final boolean wasShown,
                                final boolean editable,
                                final ItemHolder<Integer> supportedHeaderModes,
                                final boolean readOnly) {
        this.fanEnabled = fanEnabled;
        this.wasShown = wasShown;
        this.editable = editable;
        this.filter = supportedHeaderModes;
        this.readOnly = readOnly;
    }

    /**
     * Runs only the time-clash step of updateTargets, on other units' unlocked, non-course rows,
     * setting or clearing active. The time picker calls it before updateTargets whenever the time
     * changes.
     */
    public final void refreshTimeSlots() {
        for (final ScheduleUnitRow currentUnit : targets) {
            if (unit != null) {
                if (currentUnit != null) {

                    if (!unit.name.equals(currentUnit.scheduleData.node.name)) {
                        if (!currentUnit.locked && !currentUnit.course) {
                            if (currentUnit.scheduleData.timerSetting == null)  {currentUnit.setSelectedState(false);  continue;}

                            final ArrayList<ScheduleEntry> entries = currentUnit.scheduleData.timerSetting.getEntry(currentUnit.scheduleData.timerSetting.activeNo - 1).getEntriesFor(dayEntry);
                            Collections.sort(entries, new ScheduleOrderComparator());
                            boolean conflicts = false;

                            for (int i = 0; i < entries.size(); i++) {
                                final ScheduleEntry entry = entries.get(i);
                                final int t = (entry.time.hour * 60) + entry.time.minute;
                                if (t == (hour * 60) + minute) {
                                    conflicts = true;
                                }
                            }

                            if (conflicts) {
                                currentUnit.setSelectedState(false);
                                currentUnit.active = true;
                            } else {
                                currentUnit.active = false;
                                if (!currentUnit.highlighted && !currentUnit.dirty && !currentUnit.visible) {
                                    currentUnit.setSelectedState(true);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears checked on every other unlocked, non-course row, then selects the row only if
     * isAllowedValue accepts mode. The save click drops unchecked rows, so such a row is saved
     * only if it is checked again afterwards. The mode buttons pass "0", "2", "4", or "" for dry.
     */
    protected final void setModeTargets(final String mode) {

        for (final ScheduleUnitRow currentUnit : targets) {
            if (unit != null) {
                if (currentUnit != null) {

                    if (!unit.name.equals(currentUnit.scheduleData.node.name)) {
                        if (!currentUnit.locked && !currentUnit.course) {

                            if (!currentUnit.isAllowedValue(mode)) {
                                currentUnit.checked = false;
                                currentUnit.setSelectedState(false);
                                continue;
                            } else {
                                currentUnit.checked = false;
                                currentUnit.setSelectedState(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * True when another unit's unlocked, non-course row that is still checked has an entry on
     * dayEntry at the edited minute of the day. Rows without timer data are skipped. Unchecked
     * rows do not count, since the save click drops them.
     */
    public final boolean hasConflict() {
        boolean conflict = false;
        for (final ScheduleUnitRow currentUnit : targets) {
            if (unit != null) {
                if (currentUnit != null) {
                    if (!unit.name.equals(currentUnit.scheduleData.node.name)) {
                        if (!currentUnit.locked && !currentUnit.course) {

                            if (currentUnit.scheduleData.timerSetting == null)  {continue;}

                            final ArrayList<ScheduleEntry> entries = currentUnit.scheduleData.timerSetting.getEntry(currentUnit.scheduleData.timerSetting.activeNo - 1).getEntriesFor(dayEntry);
                            Collections.sort(entries, new ScheduleOrderComparator());


                            for (int i = 0; i < entries.size(); i++) {
                                final ScheduleEntry entry = entries.get(i);
                                final int t = (entry.time.hour * 60) + entry.time.minute;
                                if (t == (hour * 60) + minute) {
                                    if (currentUnit.checked) {
                                        conflict = true;
                                    }

                                }
                            }
                        }
                    }
                }
            }
        }

        return conflict;
    }

    /**
     * Checks the edited unit's own active timer entry, on every selected day, for an entry at the
     * same minute of the day. In mode 2 with selectedIndex 2 and a day sorted as 07:00, 08:00,
     * keeping 08:00 matches at i = 1, where i + 1 = 2, so it is no conflict. Moving it to 07:00
     * matches at i = 0 and is a conflict.
     */
    public final boolean hasSelectedConflict() {
        boolean conflict = false;

        for (int j = 0; j < selectedItems.size(); j++) {
            final DayOfWeek day = selectedItems.get(j);

            final ArrayList<ScheduleEntry> entries = scheduleData.getEntry(scheduleData.activeNo - 1).getEntriesFor(day);
            Collections.sort(entries, new ScheduleOrderComparator());
            for (int i = 0 ; i < entries.size(); i++) {
                final ScheduleEntry entry = entries.get(i);
                final int t = (entry.time.hour * 60) + entry.time.minute;
                final boolean edited = selectedIndex == i + 1;

                if (t == (hour * 60) + minute) {
                    if (edited && mode == 2) {
                        // The entry being edited is no conflict; the rest of this day is skipped
                        break;
                    } else {
                        conflict = true;
                    }
                }
            }
        }

        return conflict;
    }

    /**
     * A warning whose OK button only closes it; nothing is shown while the fragment is detached.
     */
    protected final void showConflictDialog() {

        if (!this.isAdded()) { return; }

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int which) {
            }
        });

        builder.setTitle(R.string.dialog_title_warning);
        builder.setMessage(R.string.dialog_message_conflict);
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Adds the save action to the menu as an ImageButton. Its touch listener swaps the pressed and
     * normal icons and returns false, so the click still fires. The click checks for clashes,
     * prunes targets, then calls sendCommand once for each remaining row.
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {

        inflater.inflate(R.menu.schedule_edit, menu);

        final MenuItem item = menu.findItem(R.id.action_schedule_save);

        final ImageButton optionButton = (ImageButton) item.getActionView();

        optionButton.setImageResource(R.drawable.icon_menu_complete_off);

        optionButton.setBackgroundColor(Color.argb(0, 0, 0, 0));

        optionButton.setOnTouchListener(new View.OnTouchListener () {
            @Override
            public final boolean onTouch(final View view, final MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    optionButton.setImageResource(R.drawable.icon_menu_complete_on);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    optionButton.setImageResource(R.drawable.icon_menu_complete_off);
                } else {
                    return false;
                }
                return false;
            }
        });

        optionButton.setOnClickListener(new View.OnClickListener () {
            @Override
            public final void onClick(final View v) {

                if (busy) return;

                // Either kind of clash opens the same dialog, and nothing is sent.
                if (hasConflict()) {
                    showConflictDialog();
                    return;
                } else if (hasSelectedConflict()) {
                    showConflictDialog();
                    return;
                }


                if (targets.size() > 0) {
                    // Unchecked rows leave targets for good. Removal goes through the iterator so
                    // it does not throw ConcurrentModificationException. The response count in
                    // sendSchedule relies on this pruned size. Rows of other units greyed while
                    // checked (day full, time clash, no Quiet or Humidity) leave as well.
                    final Iterator<ScheduleUnitRow> iterator = targets.iterator();

                    while (iterator.hasNext()) {
                        // This local unit is a row and hides the field, so the edited unit is
                        // reached through ScheduleEditFragment.this.unit.
                        final ScheduleUnitRow unit = iterator.next();
                        if (!unit.checked || (unit.inactive && !unit.scheduleData.node.name.equals(ScheduleEditFragment.this.unit.name))) {
                            iterator.remove();
                        }
                    }
                }

                // busy is set by the first sendCommand call but is checked only on click, so this
                // loop still sends to every row.
                for (int i = 0; i < targets.size(); i++) {

                    sendCommand(targets.get(i).scheduleData.node, targets.get(i).scheduleData.timerSetting, targets.get(i).scheduleData.unitOnline);
                }
            }
        });
    }

    private TextView timeLabel;
    private TextView regionLabel;

    protected LinearLayout timeRow;
    protected RelativeLayout rangeRow;
    protected TextView modeText;

    protected ImageView statusIcon;

    protected LinearLayout modeRow;
    protected LinearLayout extraRow;
    protected ImageView topIcon;
    protected ImageView middleIcon;
    protected ImageView bottomIcon;

    protected ImageView leftIcon;
    protected ImageView rightIcon;
    protected ImageView swingIcon;
    protected ImageView centerIcon;

    protected TextView valueText;
    protected TextView fanText;

    /**
     * Sets up the layout held in rootView. It looks up the region, binds the mode buttons and,
     * when fan rate is on and supported, the fan views. It then builds the mode panel, time picker
     * and temperature dialog, and ends with updateTargets(false) so the rows start from the
     * current settings.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        activity = (MainActivity) this.getActivity();

        try {
            region = (String) DeviceSession.getListenerRegistry().findListener(unit, MessageType.DKBasicInfo).getValues().get("reg");
        } catch (NullPointerException ex) {
            region = "th";
        }


        timeLabel = (TextView) rootView.findViewById(R.id.textview_time);

        final ImageButton circleButton1 = (ImageButton) rootView.findViewById(R.id.button_schedule_mode_cool);
        circleButton1.setOnTouchListener(this);
        final ImageButton circleButton2 = (ImageButton) rootView.findViewById(R.id.button_schedule_mode_dry);
        circleButton2.setOnTouchListener(this);
        final ImageButton circleButton3 = (ImageButton) rootView.findViewById(R.id.button_schedule_mode_fan);
        circleButton3.setOnTouchListener(this);
        final ImageButton circleButton4 = (ImageButton) rootView.findViewById(R.id.button_schedule_mode_auto);
        circleButton4.setOnTouchListener(this);
        final ImageButton circleButton5 = (ImageButton) rootView.findViewById(R.id.button_schedule_mode_heat);
        circleButton5.setOnTouchListener(this);
        final ImageButton circleButton6 = (ImageButton) rootView.findViewById(R.id.button_schedule_mode_fanfast);
        circleButton6.setOnTouchListener(this);
        final ImageButton circleButton7 = (ImageButton) rootView.findViewById(R.id.schedule_mode_off);
        circleButton7.setOnTouchListener(this);
        final ImageButton circleButton8 = (ImageButton) rootView.findViewById(R.id.button_schedule_mode_off);
        circleButton8.setOnTouchListener(this);

        timeRow = (LinearLayout) rootView.findViewById(R.id.row_time);
        rangeRow = (RelativeLayout) rootView.findViewById(R.id.row_container);
        modeText = (TextView) rootView.findViewById(R.id.text_row_mode);

        statusIcon = (ImageView) rootView.findViewById(R.id.imageview_units_iconindicator);

        if (MainActivity.getNetController().isCelsius()) {
            statusIcon.setImageResource(R.drawable.button_normal_indicator_c);
        } else {
            statusIcon.setImageResource(R.drawable.button_normal_indicator_f);
        }

        regionLabel = (TextView) rootView.findViewById(R.id.textview_region);
        if (!region.equals("jp")) {
            regionLabel.setVisibility(View.INVISIBLE);
        }


        modeRow = (LinearLayout) rootView.findViewById(R.id.row_mode);
        extraRow = (LinearLayout) rootView.findViewById(R.id.row_extra);


        if (fanEnabled) {



            fanText = (TextView) rootView.findViewById(R.id.text_row_fan_rate);

            topIcon = (ImageView) rootView.findViewById(R.id.button_uparrow);
            topIcon.setOnTouchListener(this);

            middleIcon = (ImageView) rootView.findViewById(R.id.button_centerarrow);
            middleIcon.setOnTouchListener(this);

            bottomIcon = (ImageView) rootView.findViewById(R.id.button_downarrow);
            bottomIcon.setOnTouchListener(this);

            leftIcon = (ImageView) rootView.findViewById(R.id.button_leftarrow);
            leftIcon.setOnTouchListener(this);

            rightIcon = (ImageView) rootView.findViewById(R.id.button_rightarrow);
            rightIcon.setOnTouchListener(this);

            swingIcon = (ImageView) rootView.findViewById(R.id.button_swing);
            swingIcon.setOnTouchListener(this);

            centerIcon = (ImageView) rootView.findViewById(R.id.schedule_circle_view);
            centerIcon.setOnTouchListener(this);


            fanRateView = new ScheduleLevelPanel(activity, topIcon, middleIcon, bottomIcon, leftIcon, rightIcon, swingIcon, centerIcon, fanText);
            fanRateView.unitInfo = unit;
            if (fanRateView.unitInfo != null) {
                // The capability is loaded from the unit's first endpoint; with no unit,
                // controller stays unset.
                fanRateView.controller = (DeviceCapability) DeviceSession.getEventBus().load(fanRateView.unitInfo.endpoints.get(0));
            }

            boolean supports = false;
            if (filter != null) {
                if (!filter.items.contains(Integer.valueOf(AirflowMode.Unknown.code))) {
                    supports = true;
                } else {
                    supports = false;
                }
            }
            if (!supports) {
                modeRow.setVisibility(View.GONE);
                // ScheduleModePanel is built below with this flag, so clearing it here reaches the
                // panel too.
                fanEnabled = false;
            } else {

                // A non-empty frate_steps value becomes the panel's unitSuffix; a missing or empty
                // one leaves the panel's own.
                if (extras.containsKey("frate_steps")) {
                    final String steps = extras.get("frate_steps");
                    if (steps != null) {
                        if (!steps.isEmpty()) {
                            fanRateView.unitSuffix = steps;
                        }
                    }
                }
            }
        } else {
            modeRow.setVisibility(View.GONE);
        }

        wasShown = false;

        extraRow.setVisibility(View.GONE);

        // The buttons are passed as fan, auto, heat, fanfast, the two off buttons, cool, dry. That
        // is not the order they were looked up in, so any change must follow ScheduleModePanel's
        // parameter order.
        this.tempControl = new ScheduleModePanel(activity, circleButton3, circleButton4, circleButton5, circleButton6, circleButton7, circleButton8, circleButton1, circleButton2, region, fanRateView, fanEnabled, editable, readOnly);
        tempControl.loadIconsForLocale();

        final TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(final TimePicker view, final int hourOfDay, final int minute) {
                hour = hourOfDay;
                ScheduleEditFragment.this.minute = minute;

                timeText = String.format(
                        Locale.getDefault(), "%02d:%02d",
                        hourOfDay, minute);

                timeLabel.setText(timeText);
                timeLabel.setGravity(Gravity.CENTER);
                // Rows are rechecked only when there are any. refreshTimeSlots keeps the clash
                // marks current even with power off, when updateTargets skips its own clash test.
                if (targets.size() > 0) {
                    refreshTimeSlots();
                    updateTargets(pending);
                }
            }
        };

        timePicker = new CustomTimePickerDialog(activity, listener, hour, minute);
        timePicker.setTitle(R.string.title_time_set);

        timeRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                timePicker.updateTime(hour, minute);
                timePicker.show();
            }
        });

        // One dialog instance is reused; the range-row click sets its range, colour and value
        // again before each show.
        final TemperatureDialog dialog = new TemperatureDialog(activity);
        dialog.setTitle(R.string.temperature_title);

        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.button_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int i) {
                final String tempString;
                // currentTemp is kept in Celsius. Fahrenheit input is parsed as a whole number and
                // converted, and text that does not parse stores "-".
                if (MainActivity.getNetController().isCelsius()) {
                    tempString = dialog.getTemperatureString();
                    tempControl.currentTemp = tempString;

                } else {
                    try {
                        tempControl.currentTemp = String.valueOf(TemperatureCodec.fahrenheitToCelsius(Integer.parseInt(dialog.getTemperatureString())));
                    } catch (final NumberFormatException e) {
                        tempControl.currentTemp = "-";
                    }
                }

                String textTemp = tempControl.currentTemp;
                switch (tempControl.currentTemp) {
                case "-1":
                        textTemp = "L";
                        break;
                case "0":
                      textTemp = "M";
                      break;
                case "1":
                    textTemp = "H";
                    break;
                // The label shows the dialog's own text, in the user's unit, unless the stored
                // value is the level -1, 0 or 1 (L, M or H).
                default:
                    textTemp = dialog.getTemperatureString();
                }


                // Targets are checked against the new temperature before the label changes.
                updateTargets(pending);
                modeText.setText(textTemp);
            }
        });

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getText(R.string.button_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int i) {
            }
        });

        rangeRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The dialog opens only with power on and mode "0", "1" or "2"; in other modes a
                // click on the row does nothing.
                if ((tempControl.powerOn) && (tempControl.currentMode.equals("0") || tempControl.currentMode.equals("1") || tempControl.currentMode.equals("2"))) {

                    String temp = tempControl.currentTemp;
                    // temp becomes whole-number text in the user's unit. In Celsius everything
                    // from the decimal point is dropped, so "25.5" shows as 25; in Fahrenheit the
                    // value goes through TemperatureCodec.
                    if (MainActivity.getNetController().isCelsius()) {

                        if (temp.contains(".")) {
                            temp = temp.substring(0, temp.indexOf("."));
                        }
                    } else {
                        temp = String.valueOf(TemperatureCodec.celsiusToFahrenheit(Double.parseDouble(temp)));
                    }

                    // Prepare the dialog with the setpoint range and colour of the current mode
                    dialog.settings = (DeviceCapability) DeviceSession.getEventBus().load(unit.endpoints.get(0));
                    ValueRange range = null;
                    String modeName = "";
                    String colorPrefix = "";
                    String level;
                    // Each of the three modes picks its setpoint range, label and colour prefix.
                    // level is the text used to choose the colour shade.
                    switch (tempControl.currentMode) {
                    case "0":
                        range = dialog.settings.getTempRange(OperationMode.Auto);
                        switch (temp) {
                        case "L":
                            level = "L";
                            break;
                        case "M":
                            level = "M";
                            break;
                        case "H":
                            level = "H";
                            break;
                        default:
                            level = temp;
                        }
                        modeName = dialog.resources.getString(R.string.mode_auto);
                        colorPrefix = "AUTO_";
                        break;
                    case "1":
                        range = dialog.settings.getTempRange(OperationMode.Cool);
                        modeName = dialog.resources.getString(R.string.mode_cool);
                        colorPrefix = "COOL_";
                        level = temp;
                        break;
                    case "2":
                        range = dialog.settings.getTempRange(OperationMode.Heat);
                        modeName = dialog.resources.getString(R.string.mode_heat);
                        colorPrefix = "HEAT_";
                        level = temp;
                        break;
                    default:
                        level = temp;
                    }

                    if (range != null) {
                        // A range of 180 to 320 becomes 18.0 to 32.0. In Fahrenheit mode both ends
                        // are converted, then both are truncated to whole numbers.
                        double min = ((Integer) range.min).intValue();
                        double max = ((Integer) range.max).intValue();
                        // Ranges given in tenths of a degree are scaled down
                        if (min < -1.0 || min > 1.0) {
                            min /= 10.0;
                            max /= 10.0;
                        }
                        if (MainActivity.getNetController().isFahrenheit()) {
                            min = TemperatureCodec.celsiusToFahrenheit(min);
                            max = TemperatureCodec.celsiusToFahrenheit(max);
                        }
                        dialog.minTemp = (int) min;
                        dialog.maxTemp = (int) max;
                        dialog.activity.setAutoSizeText(dialog.label, modeName);
                        dialog.seekArc.setRange(dialog.minTemp, dialog.maxTemp);
                        dialog.mode = colorPrefix;
                        // The colour name is the prefix plus the setpoint clamped for that mode,
                        // looked up by name among the app's colour resources.
                        final String colorName = colorPrefix + ControlUtils.clampSetpoint(TemperatureDialog.modeToCode(colorPrefix), level);
                        if (dialog.activity != null && dialog.resources != null) {
                            final int identifier = dialog.resources.getIdentifier(colorName, "color", dialog.activity.getPackageName());
                            final int color = dialog.resources.getColor(identifier);
                            dialog.circleView.setColor(color, 100);
                        }
                    }
                    // Integer.parseInt needs whole-number text here, which is why the Celsius
                    // branch cut off the fraction.
                    dialog.temperature = Integer.parseInt(temp);
                    dialog.seekArc.setProgress(dialog.temperature);
                    dialog.updateTemperatureText();


                    dialog.show();
                }
            }
        });

        updateTargets(Boolean.FALSE);

        return rootView;
    }

    /**
     * Clears the busy flags and popOnFinish, so the activity is not left marked busy once this
     * view is gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        busy = false;
        popOnFinish = false;
        this.activity.busy = false;
    }


    /**
     * Handles touches from the mode buttons and the fan views. Mode buttons pass each event to the
     * panel and recheck the rows on every event of the gesture, not only on release. Fan views
     * recheck the rows only on an ACTION_UP inside the view. A view not listed returns false, and
     * every other path consumes the event.
     */
    @Override
    public boolean onTouch(final View view, final MotionEvent event) {

        if (touchState.animating) {return true;}

        final int id = view.getId();

        final Boolean state;

        switch (id) {
            case R.id.button_schedule_mode_fan:
                tempControl.handleTouch(view, event, rangeRow, modeText, valueText, touchState, buttonIndex);

                // The highlighted and visible marks are lifted before setModeTargets and
                // updateTargets work out the selection, so rows deselected under the old mode can
                // come back.
                refreshTargets(false);
                refreshFanTargets(false);
                setModeTargets("0");
                state = Boolean.FALSE;
                break;
            case R.id.button_schedule_mode_auto:
            case R.id.button_schedule_mode_fanfast:
                tempControl.handleTouch(view, event, rangeRow, modeText, valueText, touchState, buttonIndex);

                refreshTargets(false);
                refreshFanTargets(false);
                state = Boolean.FALSE;
                break;
            case R.id.schedule_mode_off:
                tempControl.handleTouch(view, event, rangeRow, modeText, valueText, touchState, buttonIndex);

                refreshTargets(false);
                refreshFanTargets(false);
                setModeTargets("4");
                state = Boolean.FALSE;
                break;
            case R.id.button_schedule_mode_heat:
                tempControl.handleTouch(view, event, rangeRow, modeText, valueText, touchState, buttonIndex);

                refreshTargets(false);
                refreshFanTargets(false);
                setModeTargets("2");
                state = Boolean.FALSE;
                break;
            case R.id.button_schedule_mode_off:
                tempControl.handleTouch(view, event, rangeRow, modeText, valueText, touchState, buttonIndex);

                // The off button sets highlighted on rows without showHeader instead of lifting
                // that mark.
                refreshTargets(true);
                refreshFanTargets(false);
                state = Boolean.FALSE;
                break;
            case R.id.button_schedule_mode_dry:
                tempControl.handleTouch(view, event, rangeRow, modeText, valueText, touchState, buttonIndex);

                // Dry returns before updateTargets, so only the mode test runs.
                setModeTargets("");
                return true;
            case R.id.button_schedule_mode_cool:
                tempControl.handleTouch(view, event, rangeRow, modeText, valueText, touchState, buttonIndex);

                // Cool runs updateTargets with the current fan choice but lifts no marks.
                state = pending;
                break;
            case R.id.button_centerarrow:

                // These listeners exist only if fanEnabled was set at creation, so fanRateView is
                // non-null here. If support was ruled out afterwards, touches still reach the
                // panel but change no rows.
                fanRateView.onTouch(view, event);
                if (!fanEnabled) {
                    return true;
                }
                // pending is set on every event of the touch, but rows are rechecked only on
                // release inside the arrow.
                pending = true;
                if (ControlUtils.isTouchInside(event, view) && event.getAction() == MotionEvent.ACTION_UP) {
                    refreshFanTargets(true);
                    state = pending;
                    break;
                }
                return true;

            case R.id.button_uparrow:
            case R.id.button_downarrow:
            case R.id.button_leftarrow:
            case R.id.button_rightarrow:
            case R.id.button_swing:
            case R.id.schedule_circle_view:

                fanRateView.onTouch(view, event);
                if (!fanEnabled) {
                    return true;
                }
                pending = false;
                if (ControlUtils.isTouchInside(event, view) && event.getAction() == MotionEvent.ACTION_UP) {
                    refreshFanTargets(false);
                    state = pending;
                    break;
                }
                return true;

            default:
                return false;
        }
        // Every path that breaks out of the switch ends here with its own value for each.
        updateTargets(state);

        return true;
    }
}
