/*
 * Runs the home list in MainActivity against the AdapterStub units on the LAN. Each test changes
 * unit keys through set, starts the app, waits with awaitPoll until the poll has ended, then taps
 * cards, group buttons, menu items and dialogs and waits for the units' keys and the cards'
 * read-backs. set keeps the units' values from before the first change, and restoreStandIns waits
 * for pending commands and then writes them back. The static helpers find cards, groups, badge
 * drawables, the shown fragment and the showing dialog messages, and another test class can call
 * them.
 */
package jp.co.peldarel.wwapp.view.climate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import ao.peldarel.remoapp.App;
import ao.peldarel.remoapp.MainActivity;
import ao.peldarel.remoapp.R;
import jp.co.peldarel.dknetlib.StandIns;
import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.impl.TemperatureCodec;
import jp.co.peldarel.wwapp.view.common.DialogManager;
import jp.co.peldarel.wwapp.view.lock.AccountPasswordFragment;
import jp.co.peldarel.wwapp.view.lock.LockCodeFragment;
import jp.co.peldarel.wwapp.view.lock.UnitListFragment2;
import jp.co.peldarel.wwapp.view.lock.UnitListFragment3;
import jp.co.peldarel.wwapp.view.setup.DeviceInfoFragment;
import jp.co.peldarel.wwapp.view.unitcontrol.UnitDetailFragment;
import stubs.AdapterStub;

/**
 * The home list (climate.UnitListFragment with its ClimatePanel cards and DevicePanel groups) run
 * from MainActivity against the adapter stand-ins on the LAN, without a cloud session.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    private static final String[] KEYS = {"pow", "mode", "err", "en_hol", "en_secure", "lpw", "ver", "stemp"};
    /**
     * Holds {unit index, key, value} triples. JUnit builds a new instance per test, so an empty
     * list means this test has changed nothing yet.
     */
    private final List<String[]> saved = new ArrayList<>();
    /**
     * Stays null when a test never starts the app, and then restoreStandIns skips its waits.
     */
    private App app;

    /** The stand-in units as they start (earlier tests may have left a unit on holiday, locked, ...). */
    public static void baseline() throws Exception {
        StandIns.session();
        for (AdapterStub.Unit unit : StandIns.adapter.units()) {
            // Clears holiday, error, lock code and secure mode, turns demand off and puts each
            // unit back on the LAN and answering. pow, mode, ver and stemp are left as they are.
            for (String[] pair : new String[][]{{"en_hol", "0"}, {"err", "0"}, {"lpw", ""}, {"en_secure", "0"}}) {
                unit.set(pair[0], pair[1]);
            }
            unit.store("demand_control").put("en_demand", "0");
            unit.setAnswering(true);
            unit.onLan = true;
        }
    }

    /** Sets a key of a stand-in unit for this test; @After puts the unit back. */
    private void set(int unit, String key, String value) throws Exception {
        // On a test's first change only: reset to the baseline, then snapshot KEYS for every unit.
        // Later calls don't snapshot again, so the restore goes back to the values from before
        // this test's first change.
        if (saved.isEmpty()) {
            baseline();
            for (int i = 0; i < StandIns.adapter.units().size(); i++) {
                for (String k : KEYS) {
                    saved.add(new String[]{String.valueOf(i), k, StandIns.adapter.unit(i).get(k)});
                }
            }
        }
        StandIns.adapter.unit(unit).set(key, value);
    }

    @After
    public void restoreStandIns() {
        // the commands' read-backs land before the next test's activity
        if (app != null) {
            // Waits up to 20 s until no card is sending, then 1.5 s more so read-backs land before
            // the keys are written back.
            app.waitFor("the last commands", 20000, () -> MainActivity.getHomeFragment().units.stream().noneMatch(card -> card.sending));
            app.idle(1500);
        }
        for (String[] value : saved) {
            StandIns.adapter.unit(Integer.parseInt(value[0])).set(value[1], value[2]);
        }
        // The answering flag and the demand store are not in KEYS and can be changed directly by a
        // test, so they are reset here for every unit.
        for (AdapterStub.Unit unit : StandIns.adapter.units()) {
            unit.setAnswering(true);
            unit.store("demand_control").put("en_demand", "0");
        }
    }

    @Test
    public void cardsShowEachUnitsStateInItsGroupAndATapOpensWhatTheStateAsksFor() throws Exception {
        set(0, "pow", "0");
        set(0, "mode", "3");
        // Celsius keeps the card's texts in the same degrees as the unit's htemp and stemp, which
        // degrees compares against.
        StandIns.session().setTempUnit(TemperatureCodec.UNIT_CELSIUS);
        set(1, "en_hol", "1");
        set(2, "ver", "3_4_4");
        set(2, "pow", "1");
        // Demand lives in its own store, not in a key set changes, so it is turned on directly
        // here; restoreStandIns turns it off.
        StandIns.adapter.unit(2).store("demand_control").put("en_demand", "1");
        app = App.startHome();
        awaitPoll(app);
        List<String> texts = app.screenTexts();
        assertTrue(texts.contains("(4)"));
        // The clock text must contain an hh:mm time.
        assertTrue(text(app, R.id.clockText).matches(".*\\d\\d:\\d\\d.*"));
        // ungrouped cards first, then each group with its count and its cards by name
        List<String> order = List.of("Guest room", "Ground floor", "(1)", "Living room", "Upstairs", "(2)", "Bedroom", "Study");
        // retainAll keeps only the expected texts, in screen order. A text shown twice would stay
        // twice and fail the equality.
        texts.retainAll(order);
        assertEquals(order, texts);
        ClimatePanel living = card("Living room");
        AdapterStub.Unit stub = StandIns.adapter.unit(0);
        // The card shows its name, then the unit's room and set temperatures cut to whole degrees;
        // for example, "25.5" shows as "25".
        assertEquals(List.of("Living room", degrees(stub.get("htemp")), degrees(stub.get("stemp"))), App.texts(living.panel));
        assertEquals("unit_icon_01", drawable(living.panel, R.id.select_unit_icon));
        assertEquals("unit_icon_05", drawable(card("Bedroom").panel, R.id.select_unit_icon));
        assertEquals("off_status_intl", drawable(living.panel, R.id.note));
        assertEquals("mode_cool_intl_off", drawable(living.panel, R.id.mode_icon));
        assertBadge("Living room", R.id.notify_status, null);
        assertBadge("Bedroom", R.id.notify_status, "st_holiday");
        // The holiday unit's card disables its up button.
        assertFalse(card("Bedroom").upButton.isEnabled());
        assertBadge("Study", R.id.notify_status, "st_demand");
        assertBadge("Guest room", R.id.error_status, "st_dl");
        // The alert panel holds one text, the holiday warning, although Study also has demand on.
        assertEquals(List.of(app.activity.getString(R.string.warn_uv_holiday)), App.texts(app.find(R.id.alertPanel)));
        // the group's check button hides and shows its cards
        View check = groups().get("Upstairs").rootView.findViewById(R.id.group_check_button);
        // Upstairs holds Bedroom and Study. The first click hides its cards and the second shows
        // them again.
        check.performClick();
        assertEquals(View.GONE, card("Bedroom").panel.getVisibility());
        check.performClick();
        assertEquals(View.VISIBLE, card("Study").panel.getVisibility());
        // the re-poll every 60 s is armed
        assertTrue(DeviceSession.getDispatcher().running && DeviceSession.getDispatcher().timer != null);

        // the refresh logo polls again: an error code, a key needed, a lock code, demand running
        set(0, "err", "5");
        set(0, "pow", "1");
        StandIns.adapter.unit(0).store("demand_control").put("en_demand", "1");
        set(1, "en_hol", "0");
        set(1, "en_secure", "1");
        set(2, "lpw", "1234");
        // Clicking the refresh logo's action view starts the second poll.
        shadowOf(app.activity).getOptionsMenu().findItem(R.id.climateLogo).getActionView().performClick();
        // Waits up to 30 s until all three new badges show: Study locked by lpw, Bedroom needing
        // its key for en_secure, and Living room in error.
        app.waitFor("the second poll", 30000, () -> "st_lock".equals(drawable(card("Study").panel, R.id.error_status))
                && "st_add".equals(drawable(card("Bedroom").panel, R.id.error_status))
                && "st_err".equals(drawable(card("Living room").panel, R.id.error_status)));
        assertEquals(List.of(app.activity.getString(R.string.warn_demand_on)), App.texts(app.find(R.id.alertPanel)));

        Object[][] taps = {{"Bedroom", AccountPasswordFragment.class}, {"Study", LockCodeFragment.class},
                {"Guest room", DeviceInfoFragment.class}, {"Living room", UnitDetailFragment.class}};
        for (Object[] tap : taps) {
            card((String) tap[0]).panel.findViewById(R.id.touch_area).performClick();
            // Gives the fragment transaction 300 ms to run before the shown fragment is checked.
            app.idle(300);
            assertTrue(tap[0] + " opens " + tap[1], ((Class<?>) tap[1]).isInstance(shown(app)));
            // Goes back before the next tap, so shown reflects only that tap's screen.
            back(app);
        }
        // the refresh menu's popup: lock codes, groups, names and icons
        Object[][] items = {{R.id.refresh, jp.co.peldarel.wwapp.view.lock.UnitListFragment.class},
                {R.id.addUnit, UnitListFragment2.class}, {R.id.setup, UnitListFragment3.class}};
        for (Object[] item : items) {
            shadowOf(app.activity).getOptionsMenu().findItem(R.id.overflowMenu).getActionView().performClick();
            PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
            // Calls the popup's click listener directly with the chosen item, as a user's choice
            // would.
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem((Integer) item[0]));
            app.idle(300);
            assertTrue(item[1] + " opens", ((Class<?>) item[1]).isInstance(shown(app)));
            back(app);
        }
    }

    @Test
    public void aCardsUpAndDownSwitchTheUnitAndARefusedCommandShowsWhyAndLeavesTheCardWithIt() throws Exception {
        set(0, "pow", "0");
        set(0, "mode", "3");
        set(2, "ver", "3_4_4");
        set(2, "stemp", "40.0");
        app = App.startHome();
        awaitPoll(app);
        AdapterStub.Unit living = StandIns.adapter.unit(0);
        ClimatePanel card = card("Living room");
        // The card is off, so the up button switches the unit on.
        card.upButton.performClick();
        // The note turns to on as soon as the button is clicked, before the unit has answered.
        assertEquals("on_status_intl", drawable(card.panel, R.id.note));
        app.waitFor("the unit on", 10000, () -> "1".equals(living.get("pow")));
        assertEquals("mode_cool_intl_on", drawable(card.panel, R.id.mode_icon));
        app.waitFor("the read-back", 10000, () -> "1".equals(card.getPowerState()));
        card.downButton.performClick();
        app.waitFor("the unit off", 10000, () -> "0".equals(living.get("pow")));
        app.waitFor("the read-back", 10000, () -> "0".equals(card.getPowerState()));
        app.idle(100);
        assertEquals("off_status_intl", drawable(card.panel, R.id.note));

        // no answer (a local unit: the navigation dialog), the lock code asked (the choice dialog, the
        // card locked), and a value the unit refuses (the step dialog)
        living.setAnswering(false);
        set(1, "lpw", "1234");
        // After the reset, dialogs counts only what the three clicks below bring: Living room no
        // longer answers, Bedroom asks for lock code 1234, and Study refuses its set temperature
        // of 40.0.
        ShadowDialog.reset();
        for (String name : new String[]{"Living room", "Bedroom", "Study"}) {
            card(name).upButton.performClick();
        }

        app.waitFor("three refusals", 20000, () -> dialogs().size() == 3);
        // Compared as sets because the three answers may arrive in any order.
        assertEquals(java.util.Set.of(app.activity.getString(R.string.common_goto_login_failed),
                app.activity.getString(R.string.common_select_method), app.activity.getString(R.string.setup_2_no_device)),
                new java.util.HashSet<>(dialogs()));
        // Confirming each dialog lets the cards finish sending and take their new state.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        app.waitFor("the read-backs", 20000, () -> !card("Living room").sending && !card("Bedroom").sending);
        app.waitFor("the cards' new state", 10000, () -> card("Living room").networkError && card("Bedroom").locked);
        assertBadge("Living room", R.id.error_status, "st_err");
        assertBadge("Bedroom", R.id.error_status, "st_lock");
        // a card in network error answers a tap with the dialog, not the control screen
        ShadowDialog.reset();
        // Living room is still in network error after its dialog was confirmed.
        card("Living room").panel.findViewById(R.id.touch_area).performClick();
        app.idle(300);
        assertEquals(List.of(app.activity.getString(R.string.common_goto_login_failed)), dialogs());
        // The home list stays in place, since the tap opened a dialog and not another screen.
        assertTrue(shown(app) instanceof UnitListFragment);
    }

    @Test
    public void allOnAllOffAndAGroupsOnOffSwitchTheUnitsAndListThoseThatRefused() throws Exception {
        // All four units start off, so the all-on command has something to do for each of them.
        for (int i = 0; i < 4; i++) {
            set(i, "pow", "0");
        }
        set(2, "ver", "3_4_4");
        set(3, "ver", "3_4_4");
        // Study refuses every command: its set temperature is out of its range
        set(2, "stemp", "40.0");
        app = App.startHome();
        awaitPoll(app);
        View allOn = app.find(R.id.firstModeIcon);
        assertTrue(allOn.isShown() && app.find(R.id.secondModeIcon).isShown());
        ShadowDialog.reset();
        allOn.performClick();
        app.waitFor("the refused unit listed", 20000, () -> !dialogs().isEmpty());
        // The message is the net-error text, a blank line, then the refused unit's name and a
        // newline; only Study refused.
        assertEquals(List.of(app.activity.getString(R.string.common_net_error) + "\n\nStudy\n"), dialogs());
        // Powers are listed in adapter order: every unit is on except Study, index 2.
        assertEquals(List.of("1", "1", "0", "1"), powers());
        // Closes the refusal dialog before the read-backs are awaited.
        ok();
        app.waitFor("the read-backs", 20000, () -> "1".equals(card("Living room").getPowerState())
                && "1".equals(card("Bedroom").getPowerState()) && "1".equals(card("Guest room").getPowerState()));
        app.find(R.id.secondModeIcon).performClick();
        app.waitFor("all off", 10000, () -> List.of("0", "0", "0", "0").equals(powers()));
        // With every unit off, the first mode icon shows its default drawable.
        assertEquals("cl_left_def", drawable(app.find(android.R.id.content), R.id.firstModeIcon));
        app.waitFor("the read-backs", 20000, () -> "0".equals(card("Bedroom").getPowerState()));

        // the group "Upstairs" (Bedroom and Study) on, and off
        ShadowDialog.reset();
        // The group's all-on reaches only its two units. Bedroom turns on, Study refuses again and
        // the others stay off.
        groups().get("Upstairs").rootView.findViewById(R.id.group_all_on).performClick();
        app.waitFor("the refused unit listed", 20000, () -> !dialogs().isEmpty());
        assertEquals(List.of(app.activity.getString(R.string.common_net_error) + "\n\nStudy\n"), dialogs());
        assertEquals(List.of("0", "1", "0", "0"), powers());
        ok();
        app.waitFor("the read-back", 20000, () -> "1".equals(card("Bedroom").getPowerState()));
        groups().get("Upstairs").rootView.findViewById(R.id.group_all_off).performClick();
        app.waitFor("the group off", 10000, () -> "0".equals(StandIns.adapter.unit(1).get("pow")));
    }

    @Test
    public void anExpiryReportedTwiceBeforeItsDialogShowsOpensOneDialog() throws Exception {
        app = App.start();
        ShadowDialog.reset();
        // two units' polls report the expired session before the main looper runs
        DialogManager.getInstance().showDeferredDialog();
        DialogManager.getInstance().showDeferredDialog();
        app.idle(300);
        assertEquals(List.of(app.activity.getString(R.string.common_goto_login_timeout)), dialogs());
        // Dismissed so the dialog does not stay showing into the next test.
        ShadowDialog.getLatestDialog().dismiss();
    }

    /**
     * Reads pow from every unit in adapter order, so index i is unit i.
     */
    private static List<String> powers() {
        List<String> powers = new ArrayList<>();
        for (AdapterStub.Unit unit : StandIns.adapter.units()) {
            powers.add(unit.get("pow"));
        }
        return powers;
    }

    /** Waits until the poll has ended (the list applied, the 60 s re-poll armed). */
    static void awaitPoll(App app) {
        // Waits up to 40 s until the dispatcher is running and no longer busy.
        app.waitFor("the poll's end", 40000, () -> DeviceSession.getDispatcher().running && !DeviceSession.getDispatcher().isBusy());
    }

    private static String degrees(String value) {
        // The cast truncates toward zero: "23.7" gives "23" and "-0.5" gives "0".
        return String.valueOf((int) Double.parseDouble(value));
    }

    static ClimatePanel card(String name) {
        // Returns the first card whose displayName matches. A missing card fails the test with its
        // name.
        for (ClimatePanel card : MainActivity.getHomeFragment().units) {
            if (name.equals(card.displayName)) {
                return card;
            }
        }
        throw new AssertionError("no card " + name);
    }

    static java.util.Map<String, DevicePanel> groups() {
        // The home fragment's group panels, keyed by group name.
        return MainActivity.getHomeFragment().groups;
    }

    static void assertBadge(String name, int id, String drawable) {
        View badge = card(name).panel.findViewById(id);
        // A hidden badge counts as null, so expecting null checks that the badge is hidden. A
        // visible badge must show the named drawable, and the card's name is the failure message.
        assertEquals(name, drawable, badge.getVisibility() == View.VISIBLE ? drawable(card(name).panel, id) : null);
    }

    /** The name of the drawable an ImageView under root shows. */
    public static String drawable(View root, int id) {
        ImageView image = root.findViewById(id);
        // No drawable, or one not made from a resource, gives 0 or less, and the method returns
        // null.
        int resource = image.getDrawable() == null ? 0 : shadowOf(image.getDrawable()).getCreatedFromResId();
        return resource <= 0 ? null : image.getResources().getResourceEntryName(resource);
    }

    public static String text(App app, int id) {
        return ((TextView) app.find(id)).getText().toString();
    }

    public static Fragment shown(App app) {
        // The fragment currently in the latest_unit_list container, which taps and menu items
        // replace.
        return app.activity.getFragmentManager().findFragmentById(R.id.latest_unit_list);
    }

    /** The nav button in its back mode, as a user goes back. */
    public static void back(App app) {
        // Clicks the navigation button and waits 300 ms for the fragment to change back.
        app.find(R.id.action_navigation).performClick();
        app.idle(300);
    }

    /** The messages of the alert dialogs showing. */
    public static List<String> dialogs() {
        List<String> messages = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Dismissed dialogs stay in ShadowDialog's list, so only those still showing, and only
            // AlertDialogs, are counted.
            if (dialog.isShowing() && dialog instanceof AlertDialog) {
                messages.add(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()));
            }
        }
        return messages;
    }

    /** Taps the positive button of the latest dialog. */
    public static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
