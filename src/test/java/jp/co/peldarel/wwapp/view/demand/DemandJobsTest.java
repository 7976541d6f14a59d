package jp.co.peldarel.wwapp.view.demand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import ao.peldarel.remoapp.App;
import ao.peldarel.remoapp.MainActivity;
import ao.peldarel.remoapp.R;
import jp.co.peldarel.dknetlib.StandIns;
import jp.co.peldarel.dknetlib.convert.Region;
import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.impl.MessageType;

/**
 * Demand control (control.md D1-D6), opened from the drawer's timer item as a user does, against the
 * adapter stand-in. The item shows in eu and us only; the region is the stored one that the session
 * reads (RegionUtil follows it), so each test sets it as the session does and puts it back. Units 0
 * (Living room) and 1 (Bedroom) are listed; the stand-in's other two units want a firmware update.
 */
@RunWith(RobolectricTestRunner.class)
public class DemandJobsTest {
    /**
     * The region that openList replaced; it stays null when a test fails before opening, so
     * finish() then leaves the region alone.
     */
    private Region before;
    /**
     * Set by openList; it stays null if the test stops before opening, hence the null check in
     * finish().
     */
    private App app;

    @After
    public void finish() throws Exception {
        if (app != null) {
            app.controller.pause();
        }
        // This covers every unit, not only the two listed ones, because the summary test takes all
        // of them off the LAN.
        StandIns.adapter.units().forEach(unit -> unit.onLan = true);
        for (int unit = 0; unit < 2; unit++) {
            // "20" is the value under which both units are listed; the summary test sets "00" so
            // that units drop out of the list.
            StandIns.adapter.unit(unit).set("cpv_minor", "20");
            // An empty lpw is the default here; the switch test sets "1234" on Bedroom so that it
            // refuses.
            StandIns.adapter.unit(unit).set("lpw", "");
        }
        if (before != null) {
            App.useRegion(before);
        }
    }

    /** Both listed units' demand settings: off, manual, full power, no schedule, then the given keys. */
    private static void demand(String... keyValues) throws Exception {
        StandIns.session();
        for (int unit = 0; unit < 2; unit++) {
            Map<String, String> store = store(unit);
            // Clearing drops keys left over from an earlier test (su1_t, mo1_t ...), so only the
            // defaults and the given keys remain.
            store.clear();
            // The defaults are put first, so a given key overrides one: demand("mode=1") stores
            // mode=0, then mode=1. trim removes the trailing space when no keys are given. Each
            // pair needs a non-empty value, because "key=".split("=") has no second element.
            for (String pair : ("type=1 en_demand=0 mode=0 max_pow=100 suc=0 moc=0 tuc=0 wec=0 thc=0 frc=0 sac=0 "
                    + String.join(" ", keyValues)).trim().split(" ")) {
                store.put(pair.split("=")[0], pair.split("=")[1]);
            }
        }
    }

    /**
     * This is the unit's live map: tests write to it to plant settings and read it after a send to
     * see what arrived.
     */
    private static Map<String, String> store(int unit) {
        return StandIns.adapter.unit(unit).store("demand_control");
    }

    private UnitListFragment openList() throws Exception {
        return openList(2);
    }

    /**
     * units is the row count to wait for; openList(0) covers the case where no unit offers demand
     * control.
     */
    private UnitListFragment openList(int units) throws Exception {
        // useRegion returns the region it replaces.
        before = App.useRegion(Region.eu);
        app = App.startHome();
        app.waitForTheHomeSearch();
        app.touch(app.find(R.id.timer_item));
        return shown(units);
    }

    private UnitListFragment shown() {
        return shown(2);
    }

    /**
     * Waits for the list (after the drawer, the reload or the editor) with that many units and its summary row,
     * and for the end of its search: a reload begun while it runs can find too few units.
     */
    private UnitListFragment shown(int units) {
        // The fragment is read once and the wait polls that same object.
        UnitListFragment list = MainActivity.getSecondaryFragment();
        // It needs exactly that many items, an active scheduler and an idle dispatcher, and gives
        // up after 60 s.
        app.waitFor("the demand list", 60000, () -> list.getView() != null && list.items.size() == units
                && list.scheduler != null && !list.scheduler.inactive && !DeviceSession.getDispatcher().isBusy());
        return list;
    }

    private String text(int id) {
        return ((TextView) app.find(id)).getText().toString();
    }

    private void tap(int id) {
        app.find(id).performClick();
        // The idle gives the click's effects time to take hold before the next step; menu() waits
        // 500 ms in the same way.
        app.idle(300);
    }

    private void menu(int id) {
        // The click goes to the item's action view, not to the menu item itself.
        shadowOf(app.activity).getOptionsMenu().findItem(id).getActionView().performClick();
        app.idle(500);
    }

    private void time(int hour, int minute) {
        tap(R.id.time_layout_demand);
        // The latest dialog must be the time picker that time_layout_demand opened, or the cast
        // fails.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The rows of one day in the editor's schedule, as "time level" texts. */
    private List<String> day(int layout) {
        List<String> rows = new ArrayList<>();
        ViewGroup day = (ViewGroup) app.find(layout);
        for (int i = 0; i < day.getChildCount(); i++) {
            // Each child of the day layout is one entry, and its texts are joined into a string
            // such as "09:00 Middle".
            rows.add(String.join(" ", App.texts(day.getChildAt(i))));
        }
        return rows;
    }

    private View row(int layout, int index) {
        return ((ViewGroup) app.find(layout)).getChildAt(index);
    }

    private static boolean checked(View view) {
        return ((CompoundButton) view).isChecked();
    }

    @Test
    public void theSwitchSetsDemandAtEveryListedUnitAndNamesTheUnitsThatRefuse() throws Exception {
        demand();
        UnitListFragment list = openList();
        // With the defaults (en_demand=0, mode=0), each row reads Manual and the switch is off.
        assertEquals(Arrays.asList("Bedroom", "Manual", "Living room", "Manual"), App.texts(app.find(R.id.sub_container)));
        assertEquals("Manual", text(R.id.modeText));
        assertFalse(list.powerSwitch.isChecked());

        list.powerSwitch.performClick();
        // The switch being enabled again marks the end of the send, not only the stores changing.
        app.waitFor("demand on at both units", 30000, () -> "1".equals(store(0).get("en_demand"))
                && "1".equals(store(1).get("en_demand")) && list.powerSwitch.isEnabled());
        // stored full power goes out as the manual maximum
        assertEquals(Arrays.asList("0", "70"), Arrays.asList(store(1).get("mode"), store(1).get("max_pow")));
        app.waitFor("the rows' demand icons", 30000, () -> list.items.size() == 2 && list.items.values().stream()
                .allMatch(item -> item.view.findViewById(R.id.icon_drmd).getVisibility() == View.VISIBLE));
        assertTrue(list.powerSwitch.isChecked());

        // With a lock code set, Bedroom refuses the next change, so switching off reaches Living
        // room only.
        StandIns.adapter.unit(1).set("lpw", "1234");
        list.powerSwitch.performClick();
        app.waitFor("the list of units that refused", 30000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("Bedroom"));
        assertFalse(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("Living room"));
        // Living room (unit 0) took the switch-off, while Bedroom (unit 1) still has demand on.
        assertEquals(Arrays.asList("0", "1"), Arrays.asList(store(0).get("en_demand"), store(1).get("en_demand")));
        assertTrue(list.powerSwitch.isEnabled());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void theEditorSendsManualPowerOrAutoToTheUnits() throws Exception {
        demand();
        UnitListFragment list = openList();
        // The summary row opens one editor for both units at once.
        list.getView().findViewById(R.id.rowLayout).performClick();
        app.idle(500);
        assertTrue(checked(app.find(R.id.mode_manual)) && checked(app.find(R.id.max_power_full)));
        tap(R.id.max_power_half);
        menu(R.id.action_air_cond_completed);
        app.waitFor("manual at half power at both units", 30000, () -> "50".equals(store(0).get("max_pow"))
                && "50".equals(store(1).get("max_pow")));
        // mode "0" is manual, as the editor sent it.
        assertEquals(Arrays.asList("0", "0"), Arrays.asList(store(0).get("mode"), store(1).get("mode")));

        shown().getView().findViewById(R.id.rowLayout).performClick();
        app.idle(500);
        assertTrue(checked(app.find(R.id.max_power_half)));
        tap(R.id.mode_auto);
        assertEquals(View.GONE, app.find(R.id.power_select_panel).getVisibility());
        menu(R.id.action_air_cond_completed);
        app.waitFor("auto at both units", 30000, () -> "2".equals(store(0).get("mode")) && "2".equals(store(1).get("mode")));
        // Choosing auto also sends max_pow 85 instead of keeping the 50 set before.
        assertEquals(Arrays.asList("85", "85"), Arrays.asList(store(0).get("max_pow"), store(1).get("max_pow")));
        shown();
        assertEquals("Auto", text(R.id.modeText));
    }

    @Test
    public void scheduleEntriesAreAddedEditedSwitchedAndDeletedAndSentWithTheEditor() throws Exception {
        // This plants a schedule with one Sunday entry: su1_t=540 minutes is 09:00, enabled, and
        // power 50 reads as Middle.
        demand("mode=1 suc=1 su1_t=540 su1_en=1 su1_p=50");
        UnitListFragment list = openList();
        assertEquals("Schedule", text(R.id.modeText));
        list.getView().findViewById(R.id.rowLayout).performClick();
        app.idle(500);
        assertTrue(checked(app.find(R.id.mode_schedule)));
        assertEquals(Arrays.asList("09:00 Middle"), day(R.id.dp_sundayLayout));

        app.touch(app.find(R.id.dp_scheduleAddLayout));
        assertEquals(app.activity.getString(R.string.add_schedule), text(R.id.actionbar_title));
        time(7, 30);
        tap(R.id.radio_auto);
        app.touch(app.find(R.id.buttonDayTue));
        menu(R.id.menu_save);
        // The day lists its entries by time, so the new 07:30 entry comes before 09:00.
        assertEquals(Arrays.asList("07:30 High", "09:00 Middle"), day(R.id.dp_sundayLayout));

        // Row 1 is the 09:00 entry, whose power 50 shows as the schedule radio; semiauto changes
        // it to Low.
        row(R.id.dp_sundayLayout, 1).performClick();
        app.idle(500);
        assertTrue(checked(app.find(R.id.radio_schedule)));
        tap(R.id.radio_semiauto);
        menu(R.id.menu_save);
        assertEquals(Arrays.asList("07:30 High", "09:00 Low"), day(R.id.dp_sundayLayout));
        ViewGroup control = row(R.id.dp_sundayLayout, 0).findViewById(R.id.schedule_control);
        // The last child of the 07:30 row's control switches that entry off, which goes out as
        // su1_en=0.
        control.getChildAt(control.getChildCount() - 1).performClick();

        app.touch(app.find(R.id.dp_tuesdayLabel));
        assertEquals(Arrays.asList("07:30 High"), day(R.id.dp_tuesdayLayout));
        row(R.id.dp_tuesdayLayout, 0).performClick();
        app.idle(500);
        tap(R.id.buttonDeleteScheduleDemand);
        assertEquals(Arrays.asList(), day(R.id.dp_tuesdayLayout));

        menu(R.id.action_air_cond_completed);
        app.waitFor("the schedule at both units", 30000, () -> "2".equals(store(0).get("suc")) && "2".equals(store(1).get("suc")));
        for (int unit = 0; unit < 2; unit++) {
            // The worked values: mode 1; su1 is 7*60+30 = 450, off, at 70 (High); su2 is 540, on,
            // at 40 (Low); tuc is 0 because Tuesday's entry was deleted.
            assertEquals("1 450 0 70 540 1 40 0", String.join(" ", store(unit).get("mode"), store(unit).get("su1_t"),
                    store(unit).get("su1_en"), store(unit).get("su1_p"), store(unit).get("su2_t"), store(unit).get("su2_en"),
                    store(unit).get("su2_p"), store(unit).get("tuc")));
        }
    }

    @Test
    public void scheduleRulesTimeConflictsAndEntriesPerDay() throws Exception {
        // Monday already holds four entries at 01:00 to 04:00 (60 to 240 minutes), the number the
        // test treats as a full day.
        demand("mode=1 suc=1 su1_t=540 su1_en=1 su1_p=50 moc=4 mo1_t=60 mo1_en=1 mo1_p=40 mo2_t=120 mo2_en=1 mo2_p=40"
                + " mo3_t=180 mo3_en=1 mo3_p=40 mo4_t=240 mo4_en=1 mo4_p=40");
        openList().getView().findViewById(R.id.rowLayout).performClick();
        app.idle(500);

        // adding at a time the day already has: the caution, nothing added, the screen stays
        app.touch(app.find(R.id.dp_scheduleAddLayout));
        // 09:00 is 540 minutes, the time of Sunday's existing entry.
        time(9, 0);
        menu(R.id.menu_save);
        AlertDialog caution = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.activity.getString(R.string.time_conflict), String.valueOf(shadowOf(caution).getMessage()));
        caution.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(app.activity.getString(R.string.add_schedule), text(R.id.actionbar_title));

        // a day that holds four entries cannot take another one
        time(7, 30);
        app.touch(app.find(R.id.buttonDayMon));
        app.touch(app.find(R.id.buttonDayTue));
        // Monday and Tuesday are added; Monday stays at four while Sunday and Tuesday each take
        // the entry.
        menu(R.id.menu_save);
        assertEquals(2, day(R.id.dp_sundayLayout).size());
        assertEquals(4, day(R.id.dp_mondayLayout).size());
        assertEquals(1, day(R.id.dp_tuesdayLayout).size());

        // moving an entry onto another one's time
        row(R.id.dp_sundayLayout, 0).performClick();
        app.idle(500);
        time(9, 0);
        menu(R.id.menu_save);
        assertEquals(app.activity.getString(R.string.time_conflict),
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        tap(R.id.action_navigation);
        assertEquals(2, day(R.id.dp_sundayLayout).size());
        assertTrue(day(R.id.dp_sundayLayout).get(0).startsWith("07:30"));

        // the full day's add button opens nothing
        app.touch(app.find(R.id.dp_mondayLabel));
        app.touch(app.find(R.id.dp_scheduleAddLayout));
        app.idle(500);
        // No day button means the add screen never opened.
        assertNull(app.find(R.id.buttonDaySun));
        assertEquals(app.activity.getString(R.string.title_demand), text(R.id.actionbar_title));
    }

    @Test
    public void summaryRowShowsNoneOneOrSeveralSettingsAndTheReloadFollowsTheUnits() throws Exception {
        demand();
        store(0).put("mode", "2");
        store(0).put("max_pow", "85");
        // With "00" on both units, none is listed: the summary reads unregistered and the switch
        // is hidden.
        StandIns.adapter.unit(0).set("cpv_minor", "00");
        StandIns.adapter.unit(1).set("cpv_minor", "00");
        UnitListFragment list = openList(0);
        assertEquals(app.activity.getString(R.string.unregistered), text(R.id.modeText));
        assertEquals(View.GONE, list.powerSwitch.getVisibility());

        // no unit answers the search: the panel's buttons (log in, demo ...) instead of the list
        StandIns.adapter.units().forEach(unit -> unit.onLan = false);
        menu(R.id.reloadButton);
        app.waitFor("the panel's buttons", 30000, () -> app.find(R.id.btnAirCon) != null && app.find(R.id.btnAirCon).isShown());
        StandIns.adapter.units().forEach(unit -> unit.onLan = true);

        // one unit with demand control: its setting
        StandIns.adapter.unit(0).set("cpv_minor", "20");
        menu(R.id.reloadButton);
        shown(1);
        assertEquals("Auto", text(R.id.modeText));
        assertEquals(View.VISIBLE, list.powerSwitch.getVisibility());
        assertEquals(View.GONE, app.find(R.id.appearImageView).getVisibility());

        // differing settings: a warning, and the row opens the units, each with its own settings
        StandIns.adapter.unit(1).set("cpv_minor", "20");
        menu(R.id.reloadButton);
        shown(2);
        assertEquals("Several", text(R.id.modeText));
        assertEquals(View.VISIBLE, app.find(R.id.appearImageView).getVisibility());
        list.getView().findViewById(R.id.rowLayout).performClick();
        app.idle(500);
        // Bedroom's stored max_pow 100 reads as High.
        assertEquals(Arrays.asList("Bedroom", "Manual", "High", "Living room", "Auto"), App.texts(app.find(R.id.dp_scrollView)));
        ((ViewGroup) ((ViewGroup) app.find(R.id.dp_scrollView)).getChildAt(0)).getChildAt(1).performClick();
        app.idle(500);
        assertTrue(checked(app.find(R.id.mode_auto)));
    }

    @Test
    public void aUnitWhoseBasicInfoHasNoIconIsLeftOut() throws Exception {
        demand();
        UnitListFragment list = openList();
        // The icon is kept so that the finally block can put it back.
        String icon = StandIns.adapter.unit(1).get("icon");
        StandIns.adapter.unit(1).set("icon", null); // Bedroom's basic info comes without its icon, also the kept one
        try {
            for (UnitItemView item : list.items.values()) {
                if (item.nameView.getText().toString().equals("Bedroom")) {
                    // The icon is also removed from the values the session's basic-info listener
                    // holds for Bedroom's first endpoint, so the reload finds it nowhere.
                    DeviceSession.getListenerRegistry().findListener(item.unit.endpoints.get(0), MessageType.DKBasicInfo)
                            .getValues().remove("icon");
                }
            }
            menu(R.id.reloadButton);
            // After the reload, only Living room is left in the list.
            shown(1);
            assertEquals(Arrays.asList("Living room", "Manual"), App.texts(app.find(R.id.sub_container)));
        } finally {
            StandIns.adapter.unit(1).set("icon", icon);
        }
    }
}
