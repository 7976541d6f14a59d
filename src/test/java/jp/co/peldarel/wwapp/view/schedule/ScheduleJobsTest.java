/*
 * Opens the weekly schedule screens under Robolectric and checks both what their cards show and
 * the entries the AdapterStub units keep in their scdltimer_body1 store. The @Before method makes
 * every unit answering, on the LAN and unlocked, and each test then writes one day with week().
 * After the screens act, stored() reads a day back sorted, so assertions do not depend on stored
 * order. open() waits until every unit has a card attached to the screen that holds either a timer
 * setting or an error, and only then does a test touch anything. The @After method ends the
 * activity and the dispatcher and clears the stores, so each test starts from the same units.
 */
package jp.co.peldarel.wwapp.view.schedule;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ao.peldarel.remoapp.App;
import ao.peldarel.remoapp.MainActivity;
import ao.peldarel.remoapp.R;
import jp.co.peldarel.dknetlib.StandIns;
import jp.co.peldarel.dknetlib.a.a.schedule.DayOfWeek;
import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.impl.TemperatureCodec;
import jp.co.peldarel.wwapp.view.lock.LockCodeFragment;
import stubs.AdapterStub;

/**
 * The weekly schedule (schedule.md A1-A3) opened from the drawer as a user does it, against the
 * adapter stand-in: the list of each unit's week, the switches, adding, editing and deleting an
 * entry, and the week opened on a day from the unit control screen; then the rules they rest on.
 * Entries are the adapter's 18-character form: enable, power, wire mode (1 auto, 3 cool, 6 fan),
 * temperature, minutes of the day, fan (A auto, 5 level 3), then six unused characters.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleJobsTest {
    /**
     * Six trailing characters added to each 12-character entry head, giving the 18-character form.
     */
    static final String REST = "------";
    App app;

    /** Every unit answering on the LAN, unlocked, without error or holiday; the stores set per test. */
    @Before
    public void standIns() throws Exception {
        StandIns.session();
        for (AdapterStub.Unit unit : StandIns.adapter.units()) {
            unit.setAnswering(true);
            unit.onLan = true;
            // Clears the lock code, en_secure, the error and the holiday flag, so every card can
            // be read and edited.
            unit.set("lpw", "");
            unit.set("en_secure", "0");
            unit.set("err", "0");
            unit.set("en_hol", "0");
        }
    }

    @After
    public void restore() throws Exception {
        // the screens' 60 s reloads restart the shared discovery: they end with the activity
        if (app != null) {
            // Pausing, stopping and destroying ends the activity, and with it the reloads that
            // restart discovery.
            app.controller.pause().stop().destroy();
        }
        // Stops the shared dispatcher, then empties every schedule store, clears the locks set by
        // tests and makes each unit answer again.
        DeviceSession.getDispatcher().stop();
        for (AdapterStub.Unit unit : StandIns.adapter.units()) {
            unit.store("scdltimer_body1").clear();
            unit.set("lpw", "");
            unit.set("en_secure", "0");
            unit.setAnswering(true);
        }
        // Sets the session back to Celsius after the Fahrenheit test.
        StandIns.session().setTempUnit(TemperatureCodec.UNIT_CELSIUS);
    }

    private static AdapterStub.Unit unit(int index) {
        return StandIns.adapter.unit(index);
    }

    /** The unit's stored week: day key ("mo") to its entries, replacing what it held. */
    private static void week(AdapterStub.Unit unit, String day, String... entries) {
        // Clearing first leaves only the given day in the store. For example, week(u, "mo", a, b)
        // leaves moc=2, mo1=a, mo2=b and sets en_scdltimer to "1".
        Map<String, String> store = unit.store("scdltimer_body1");
        store.clear();
        store.put(day + "c", String.valueOf(entries.length));
        for (int i = 0; i < entries.length; i++) {
            store.put(day + (i + 1), entries[i]);
        }
        unit.set("en_scdltimer", "1");
    }

    /** The entries the unit now keeps for a day, in their stored order. */
    private static List<String> stored(AdapterStub.Unit unit, String day) {
        Map<String, String> store = unit.store("scdltimer_body1");
        List<String> out = new ArrayList<>();
        // A missing count reads as 0 and gives an empty list. Sorting puts entries in string
        // order, for example "013…" before "113…".
        int count = Integer.parseInt(store.getOrDefault(day + "c", "0"));
        for (int i = 1; i <= count; i++) {
            out.add(store.get(day + i));
        }
        out.sort(null);
        return out;
    }

    /** Home list, then the drawer's schedule item; waits until every unit's card is read. */
    private ScheduleTimerFragment openFromDrawer() throws Exception {
        app = App.startHome();
        // Waits for the home list's unit search to end before opening the drawer item.
        app.waitForTheHomeSearch();
        return open(() -> app.touch(app.find(R.id.schedule_item)));
    }

    private ScheduleTimerFragment open(Runnable how) {
        how.run();
        ScheduleTimerFragment list = MainActivity.getScheduleFragment();
        app.waitFor("every unit's card", 60000, () -> {
            // Not ready while there are fewer cards than units or another screen is on top.
            if (list.scheduleItems.size() < StandIns.adapter.units().size() || !(top() instanceof ScheduleTimerFragment)) {
                return false;
            }
            for (ScheduleView card : list.scheduleItems.values()) {
                // By operator precedence this is (no error and no timer setting) or detached: a
                // card is ready when it has an error or a setting and is attached to the view
                // tree.
                if (!card.statusError && card.timerSetting == null || card.rootView.getParent() == null) {
                    return false;
                }
            }
            return true;
        });
        return list;
    }

    private ScheduleView card(String name) {
        for (ScheduleView card : MainActivity.getScheduleFragment().scheduleItems.values()) {
            if (card.nodeName.equals(name)) {
                return card;
            }
        }
        throw new AssertionError("no card " + name);
    }

    private void showDay(int label, DayOfWeek day) {
        app.touch(app.find(label));
        // Living room's card serves as the signal that the day switch has reached the cards.
        app.waitFor("the cards on " + day, 5000, () -> card("Living room").mode == day);
    }

    private Fragment top() {
        // The fragment currently in the latest_unit_list container, which is where each screen is
        // placed.
        return app.activity.getFragmentManager().findFragmentById(R.id.latest_unit_list);
    }

    @SuppressWarnings("unchecked")
    private <T> T waitForScreen(Class<T> type) {
        app.waitFor(type.getSimpleName(), 5000, () -> type.isInstance(top()));
        // The extra idle lets the new screen finish its setup before the test uses its views.
        app.idle(300);
        return (T) top();
    }

    /** A tap in the middle of the view (the rows open the editor only away from their edges). */
    private void tap(View view) {
        // Dispatches a down and an up 50 ms apart at the centre, since performClick would not go
        // through the row's touch handling.
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        app.idle(200);
    }

    private void menu(int item) {
        shadowOf(app.activity).getOptionsMenu().findItem(item).getActionView().performClick();
    }

    private void pickTime(ScheduleEditFragment editor, int hour, int minute) {
        // Opens the time picker from the row, sets the time and confirms it with the positive
        // button.
        editor.timeRow.performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Opens the temperature dialog, taps + (or -) as often as given and confirms. */
    private List<String> stepTemperature(ScheduleEditFragment editor, int steps) {
        editor.rangeRow.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < Math.abs(steps); i++) {
            dialog.findViewById(steps > 0 ? R.id.btn_temp_plus_dialog : R.id.btn_temp_minus_dialog).performClick();
        }
        // The dialog's texts are read before confirming because the confirm closes it. For
        // example, one + step from 25 shows 26.
        List<String> shown = App.texts(dialog.getWindow().getDecorView());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return shown;
    }

    private View unitRow(String name) {
        // Finds the row in scheduleContainer that contains the unit's name among its texts.
        ViewGroup rows = (ViewGroup) app.find(R.id.scheduleContainer);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (App.texts(rows.getChildAt(i)).contains(name)) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static boolean shown(View row) {
        // A row counts as shown when its check mark is visible.
        return row.findViewById(R.id.unit_row_check).getVisibility() == View.VISIBLE;
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when there is no dialog or the latest one was dismissed, otherwise all of
        // its texts joined into one string.
        return dialog == null || !dialog.isShowing() ? null : App.texts(dialog.getWindow().getDecorView()).toString();
    }

    private static boolean[] switches(ScheduleView card, int rows) {
        // Reads the checked state of the first rows switches of the card.
        boolean[] out = new boolean[rows];
        for (int i = 0; i < rows; i++) {
            out[i] = card.enableSwitches[i].isChecked();
        }
        return out;
    }

    private static int badge(ScheduleView card) {
        // Gives the resource id of the visible badge drawable, or 0 when the badge is hidden.
        return card.statusBadge.getVisibility() == View.VISIBLE ? shadowOf(card.statusBadge.getDrawable()).getCreatedFromResId() : 0;
    }

    /**
     * Shows what each unit's card holds day by day and the cards of units that cannot be read.
     */
    @Test
    public void theDrawerShowsEachUnitsWeekDayByDayAndTheUnitsItCannotRead() throws Exception {
        // Monday: cool 25.0 at 0360 min = 06:00 enabled; fan mode at 0720 = 12:00 disabled; power
        // off at 1320 = 22:00 enabled. These give the rows and switches checked below.
        week(unit(0), "mo", "11325.00360A" + REST, "016----0720A" + REST, "10325.01320A" + REST);
        week(unit(1), "tu", "11325.00360A" + REST);
        // Study needs its key and Guest room is locked, so neither card can show rows.
        unit(2).set("en_secure", "1");
        unit(3).set("lpw", "1234");
        Locale locale = Locale.getDefault();
        // a week that starts on Saturday opens on Sunday, the first column, as a Sunday week does
        Locale.setDefault(new Locale("en", "EG"));
        ScheduleTimerFragment list;
        try {
            list = openFromDrawer();
        } finally {
            Locale.setDefault(locale);
        }
        // The indicator of the opening day has the day_selected colour.
        assertEquals(DayOfWeek.Sun, list.weekType);
        assertEquals(app.activity.getResources().getColor(R.color.day_selected),
                ((ColorDrawable) app.find(R.id.schedule_week_sunday_indicator).getBackground()).getColor());
        String empty = app.activity.getString(R.string.schedule_default_notice);
        // Nothing is stored for Sunday, so the card shows the timeline hours and then the empty
        // notice.
        assertEquals(List.of("Living room", "00", "06", "12", "18", "24", empty), App.texts(card("Living room").rootView));

        showDay(R.id.schedule_week_monday_label, DayOfWeek.Mon);
        ScheduleView living = card("Living room");
        assertEquals(List.of("Living room", "00", "06", "12", "18", "24", "06:00", "25", "12:00", "22:00",
                app.activity.getString(R.string.common_off)), App.texts(living.rootView));
        // Matches the enable character of the three Monday entries: 1, 0, 1.
        assertArrayEquals(new boolean[]{true, false, true}, switches(living, 3));
        List<Integer> colours = new ArrayList<>();
        collectColours(living.timelineContainer, colours);
        // The cool entry gives the timeline a block in the cool-mode colour.
        assertTrue(colours.contains(app.activity.getResources().getColor(R.color.cool_mode)));
        assertEquals(List.of("Bedroom", "00", "06", "12", "18", "24", empty), App.texts(card("Bedroom").rootView));
        // the accordion folds the rows away and leaves the timeline
        app.touch(living.sectionPanel);
        assertEquals(List.of("Living room", "00", "06", "12", "18", "24"), App.texts(living.rootView));

        // a unit that needs its key and a locked one: name, badge, nothing to add to
        assertEquals(List.of("Study"), App.texts(card("Study").rootView));
        assertEquals(0x7f0701c9, badge(card("Study")));
        assertEquals(List.of("Guest room"), App.texts(card("Guest room").rootView));
        assertEquals(0x7f07012f, badge(card("Guest room")));
        // The locked card has no add panel to open.
        assertEquals(View.GONE, card("Guest room").addPanel.getVisibility());

        // a unit that no longer answers leaves the list at the next refresh
        unit(1).setAnswering(false);
        menu(R.id.menu_refresh);
        // Four units gave four cards; the refresh drops the unit that stopped answering, leaving
        // three.
        app.waitFor("the list without Bedroom", 20000, () -> list.scheduleItems.size() == 3 && !app.screenTexts().contains("Bedroom"));
        // The locked card's status button leads to the lock-code screen.
        card("Guest room").rootView.findViewById(R.id.card_status_button).performClick();
        waitForScreen(LockCodeFragment.class);
    }

    private static void collectColours(View view, List<Integer> out) {
        // Records the colour of every ColorDrawable background, the view's own first, then its
        // children recursively.
        if (view.getBackground() instanceof ColorDrawable) {
            out.add(((ColorDrawable) view.getBackground()).getColor());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectColours(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /**
     * Two switch changes are sent together after a delay, and when the unit refuses a send the
     * switches go back.
     */
    @Test
    public void switchesGoOutTogetherAfterTwoSecondsAndAFailedSendRestoresTheRowsThatChanged() throws Exception {
        // each day's rows are in time order, the schedule's own (hash) order differs
        String[] day = {"11325.00360A" + REST, "01325.00720A" + REST, "11325.01080A" + REST};
        // Monday and Tuesday hold the same three entries, so a change on one day must leave the
        // other as it was.
        week(unit(0), "mo", day);
        unit(0).store("scdltimer_body1").putAll(Map.of("tuc", "3", "tu1", day[0], "tu2", day[1], "tu3", day[2]));
        openFromDrawer();
        showDay(R.id.schedule_week_monday_label, DayOfWeek.Mon);
        ScheduleView living = card("Living room");
        List<String> before = stored(unit(0), "mo");
        List<String> tuesday = stored(unit(0), "tu");
        living.enableSwitches[0].performClick();
        living.enableSwitches[1].performClick();
        // One second after the clicks the store is still unchanged, because the send is delayed.
        app.idle(1000);
        assertEquals(before, stored(unit(0), "mo"));
        app.waitFor("both switches sent", 5000, () -> !stored(unit(0), "mo").equals(before));
        // Only the enable characters of the first two entries flip: 1→0 at 06:00 and 0→1 at 12:00.
        assertEquals(List.of("01325.00360A" + REST, "11325.00720A" + REST, "11325.01080A" + REST), stored(unit(0), "mo"));
        assertEquals(tuesday, stored(unit(0), "tu"));
        assertEquals("1", unit(0).get("en_scdltimer"));
        // The switches are disabled while the send runs and enabled again when it ends.
        app.waitFor("the switches back", 5000, () -> living.enableSwitches[0].isEnabled());

        // the unit now wants its lock code: the send fails and Tuesday's rows are put back
        showDay(R.id.schedule_week_tuesday_label, DayOfWeek.Tue);
        // Setting a lock code makes the next send fail.
        unit(0).set("lpw", "1234");
        living.enableSwitches[1].performClick();
        app.waitFor("the error dialog", 6000, () -> dialogText() != null);
        // The row toggled on Tuesday is back as it was, and the store still holds the old Tuesday.
        assertArrayEquals(new boolean[]{true, false, true}, switches(living, 3));
        assertEquals(tuesday, stored(unit(0), "tu"));
    }

    /**
     * A new entry is saved for Monday and Tuesday on Living room and Bedroom.
     */
    @Test
    public void anEntryIsAddedForTwoDaysToThisUnitAndAnother() throws Exception {
        week(unit(0), "mo", "11325.00360A" + REST);
        openFromDrawer();
        showDay(R.id.schedule_week_monday_label, DayOfWeek.Mon);
        app.touch(card("Living room").addPanel);
        WeekScheduleFragment add = waitForScreen(WeekScheduleFragment.class);
        pickTime(add, 7, 30);
        app.touch(app.find(R.id.button_schedule_mode_auto)); // the cool button
        app.idle(800);
        assertTrue(stepTemperature(add, 1).contains("26"));
        app.touch(app.find(R.id.button_rightarrow)); // fan level 3
        // Tuesday is added to Monday, the day the editor was opened on.
        app.touch(app.find(R.id.tuesday));
        app.touch(unitRow("Bedroom").findViewById(R.id.unit_row_touch));
        assertTrue(App.texts(add.rootView).containsAll(List.of("07:30", "26", app.activity.getString(R.string.air_conditioning) + " 3")));
        menu(R.id.action_schedule_save);

        // Cool 26.0 at 0450 min = 07:30 with fan '5' for level 3, as the editor showed it.
        String entry = "11326.004505" + REST;
        app.waitFor("the entry in both units", 8000, () -> stored(unit(1), "tu").contains(entry) && stored(unit(0), "tu").contains(entry));
        // Living room keeps its Monday entry next to the new one, while Bedroom had nothing and
        // now holds the entry on both days.
        assertEquals(List.of("11325.00360A" + REST, entry), stored(unit(0), "mo"));
        assertEquals(List.of(entry), stored(unit(0), "tu"));
        assertEquals(List.of(entry), stored(unit(1), "mo"));
        // Waits for the list again after the save; it still opens on Monday.
        ScheduleTimerFragment list = open(() -> { });
        app.waitFor("the new row", 10000, () -> App.texts(card("Living room").rootView).contains("07:30"));
        assertEquals(DayOfWeek.Mon, list.weekType);
    }

    /**
     * An entry's time is edited, another entry is deleted, and then an untouched entry is saved
     * without a send.
     */
    @Test
    public void anEntryIsEditedThenAnotherDeleted() throws Exception {
        week(unit(0), "mo", "11325.00360A" + REST, "111H0001080A" + REST);
        openFromDrawer();
        showDay(R.id.schedule_week_monday_label, DayOfWeek.Mon);
        assertTrue(App.texts(card("Living room").rootView).containsAll(List.of("18:00", "H")));

        // the auto entry at level H opens as H and keeps its level when only its time changes
        tap(card("Living room").rootView.findViewById(R.id.card_row_2));
        ScheduleEditFragment2 edit = waitForScreen(ScheduleEditFragment2.class);
        assertTrue(App.texts(edit.rootView).containsAll(List.of("H", "18:00")));
        pickTime(edit, 19, 0);
        menu(R.id.Mod_Save1);
        // Only the minutes change, 1080 to 1140 (18:00 to 19:00), so the auto mode and H stay as
        // they were.
        app.waitFor("the edited entry", 8000, () -> stored(unit(0), "mo").contains("111H0001140A" + REST));
        assertEquals(2, stored(unit(0), "mo").size());

        open(() -> { });
        app.waitFor("the edited row", 10000, () -> App.texts(card("Living room").rootView).contains("19:00"));
        tap(card("Living room").rootView.findViewById(R.id.card_row_1));
        waitForScreen(ScheduleEditFragment2.class);
        // This button deletes the entry once the dialog's positive button confirms it.
        app.find(R.id.B_Repro).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.waitFor("the entry deleted", 8000, () -> stored(unit(0), "mo").size() == 1);
        assertEquals(List.of("111H0001140A" + REST), stored(unit(0), "mo"));
        open(() -> { });
        app.waitFor("one row left", 10000, () -> !App.texts(card("Living room").rootView).contains("06:00"));
        assertEquals(List.of("Living room", "00", "06", "12", "18", "24", "19:00", "H"), App.texts(card("Living room").rootView));

        // saving an untouched entry closes without sending (the unit does not answer now)
        tap(card("Living room").rootView.findViewById(R.id.card_row_1));
        waitForScreen(ScheduleEditFragment2.class);
        // With the unit silent, any send would end in an error dialog, so no dialog shows that
        // nothing was sent.
        unit(0).setAnswering(false);
        menu(R.id.Mod_Save1);
        waitForScreen(ScheduleTimerFragment.class);
        app.idle(1000);
        assertNull(dialogText());
    }

    /**
     * When the unit refuses an edited Monday, exactly one error dialog appears and the stored day
     * stays as it was.
     */
    @Test
    public void anEditTheUnitRefusesShowsOneErrorAndKeepsTheDay() throws Exception {
        week(unit(0), "mo", "11325.00360A" + REST, "11325.01080A" + REST);
        openFromDrawer();
        showDay(R.id.schedule_week_monday_label, DayOfWeek.Mon);
        tap(card("Living room").rootView.findViewById(R.id.card_row_1));
        ScheduleEditFragment2 edit = waitForScreen(ScheduleEditFragment2.class);
        pickTime(edit, 7, 0);
        // the unit now takes one entry a day, so it refuses the rewritten Monday
        unit(0).set("scdl_per_day", "1");
        try {
            menu(R.id.Mod_Save1);
            app.waitFor("the error dialog", 8000, () -> dialogText() != null);
            app.idle(1000);
        } finally {
            // Restores the limit of six entries a day, which the Fahrenheit test relies on.
            unit(0).set("scdl_per_day", "6");
        }
        String error = app.activity.getString(R.string.dialog_error_general);
        int shown = 0;
        // Counts the dialogs still showing that carry the general error text; a second one would
        // fail the test.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && App.texts(dialog.getWindow().getDecorView()).toString().contains(error)) {
                shown++;
            }
        }
        assertEquals(1, shown);
        assertEquals(List.of("11325.00360A" + REST, "11325.01080A" + REST), stored(unit(0), "mo"));
    }

    /**
     * The timer button on Living room's control screen opens the week on tomorrow's day.
     */
    @Test
    public void theUnitControlScreensTimerButtonOpensTheWeekOnItsDay() throws Exception {
        String[] days = {"su", "mo", "tu", "we", "th", "fr", "sa"};
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so % 7 gives the index of the next
        // day: Tuesday 3 gives "we" and Saturday 7 gives 0, "su".
        int tomorrow = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) % 7;
        // Cool 22.0 at 0390 min = 06:30, matching the texts checked below.
        week(unit(0), days[tomorrow], "11322.00390A" + REST);
        app = App.startHome();
        for (jp.co.peldarel.wwapp.view.climate.ClimatePanel panel : MainActivity.getHomeFragment().units) {
            if (panel.displayName.equals("Living room")) {
                // Touching the panel opens the unit control screen, where layout1 is the timer
                // button.
                panel.panel.findViewById(R.id.touch_area).performClick();
            }
        }
        app.waitFor("the timer button", 20000, () -> app.find(R.id.layout1) != null);
        ScheduleTimerFragment list = open(() -> app.find(R.id.layout1).performClick());
        assertEquals(DayOfWeek.fromCode(days[tomorrow]), list.weekType);
        app.waitFor("that day's rows", 5000, () -> App.texts(card("Living room").rootView).containsAll(List.of("06:30", "22")));
    }

    /**
     * In Fahrenheit, a new entry is copied to another unit only for days that have room and only
     * when it takes no time already used.
     */
    @Test
    public void inFahrenheitOtherUnitsInRangeFollowButNotToADayTheyHaveFullNorAtATimeTaken() throws Exception {
        StandIns.session().setTempUnit(TemperatureCodec.UNIT_FAHRENHEIT);
        week(unit(0), "mo", "11325.00360A" + REST);
        String[] full = new String[6];
        for (int i = 0; i < 6; i++) {
            // Builds six entries hourly from 0060 to 0360 min (01:00 to 06:00), which fills
            // Bedroom's Wednesday to the limit of six.
            full[i] = String.format(Locale.ROOT, "11325.0%04dA", 60 * (i + 1)) + REST;
        }
        week(unit(1), "we", full);
        openFromDrawer();
        showDay(R.id.schedule_week_monday_label, DayOfWeek.Mon);
        // 25.0 °C is shown as 77 °F, and one + step shows 78.
        assertTrue(App.texts(card("Living room").rootView).contains("77"));
        app.touch(card("Living room").addPanel);
        WeekScheduleFragment add = waitForScreen(WeekScheduleFragment.class);
        app.touch(app.find(R.id.button_schedule_mode_auto)); // the cool button
        app.idle(800);
        assertTrue(stepTemperature(add, 1).contains("78"));
        View bedroom = unitRow("Bedroom");
        assertTrue(shown(bedroom));
        app.touch(bedroom.findViewById(R.id.unit_row_touch));

        // Bedroom holds six entries on Wednesdays: picking Wednesday greys its row, and so it stays
        app.touch(app.find(R.id.wednesday));
        assertFalse(shown(bedroom));
        app.touch(app.find(R.id.thursday));
        // Changing the time does not bring the greyed row back.
        pickTime(add, 6, 0);
        assertFalse(shown(bedroom));

        // this unit already starts at 06:00 on Mondays
        menu(R.id.action_schedule_save);
        // The dialog carries the conflict message, and nothing is saved until the time is changed.
        assertTrue(dialogText().contains(app.activity.getString(R.string.dialog_message_conflict)));
        ShadowDialog.getLatestDialog().dismiss();
        pickTime(add, 7, 0);
        menu(R.id.action_schedule_save);
        // 78 °F is stored as 25.5 at 0420 min = 07:00.
        String entry = "11325.50420A" + REST;
        app.waitFor("the entry", 8000, () -> stored(unit(0), "th").contains(entry));
        assertEquals(List.of(entry), stored(unit(0), "we"));
        app.idle(1000);
        // Bedroom's row stayed greyed, so Bedroom received nothing, and no error dialog follows
        // the save.
        assertTrue(stored(unit(1), "mo").isEmpty());
        assertNull(dialogText());
    }
}
