/*
 * Robolectric tests start the app with App.start, accept the terms, and enter demo mode from the
 * drawer's mode item or from the empty list's button. They then check the screens, the power
 * commands reaching StandIns.cloud.demoUnit, and the return home. Both tests change shared static
 * state in StandIns: the demo unit's pow, every adapter unit's onLan, the suspended accounts and
 * the saved login history. restoreStandIns puts that state back after each test. The cloud helper
 * asks for the device list over HTTP to show whether a sign-in token is still accepted.
 */
package jp.co.peldarel.wwapp.view.unitlist;

import static jp.co.peldarel.wwapp.view.climate.HomeJobsTest.back;
import static jp.co.peldarel.wwapp.view.climate.HomeJobsTest.dialogs;
import static jp.co.peldarel.wwapp.view.climate.HomeJobsTest.drawable;
import static jp.co.peldarel.wwapp.view.climate.HomeJobsTest.ok;
import static jp.co.peldarel.wwapp.view.climate.HomeJobsTest.shown;
import static jp.co.peldarel.wwapp.view.climate.HomeJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import android.view.View;
import android.widget.PopupMenu;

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
import jp.co.peldarel.dknetlib.convert.DeviceSlot;
import jp.co.peldarel.wwapp.view.climate.ClimatePanel;
import jp.co.peldarel.wwapp.view.climate.HomeJobsTest;
import jp.co.peldarel.wwapp.view.lock.UnitListFragment2;
import stubs.AdapterStub;

/**
 * Demo mode (unitlist.UnitListFragment) from MainActivity: it signs in to the cloud stand-in as the
 * code's demo account, which holds the unit "Bedroom", and controls it through the cloud.
 */
@RunWith(RobolectricTestRunner.class)
public class DemoJobsTest {
    /**
     * Null until a test starts the app; restoreStandIns then skips the idle wait and leaving demo
     * mode.
     */
    private App app;
    /**
     * Copy of the saved login history, taken only by the second test; null means the history was
     * never cleared, so nothing is restored.
     */
    private List<DeviceSlot> savedLogins;

    @After
    public void restoreStandIns() throws Exception {
        if (app != null) {
            // the last command's read-back lands before the next test's activity
            app.idle(4000);
        }
        // Undoes the second test's refusal so a later demo sign-in goes through.
        StandIns.cloud.suspended.remove("DEMO");
        // The second test takes every unit off the LAN to reach the empty list, so all are put
        // back.
        for (AdapterStub.Unit unit : StandIns.adapter.units()) {
            unit.onLan = true;
        }
        // A test that stopped mid-way can still be in demo mode; leaving it the same way the tests
        // do, then waiting up to 10000 ms, keeps the next test from starting inside the demo.
        if (app != null && MainActivity.getNetController().loginOverride.enabled) {
            app.touch(app.find(R.id.mode_item));
            app.waitFor("demo mode left", 10000, () -> !MainActivity.getNetController().loginOverride.enabled);
        }
        // The first test ends with the demo unit's pow at "1" after the group-on step.
        StandIns.cloud.demoUnit().set("pow", "0");
        if (savedLogins != null) {
            StandIns.session().loginStore.history.slots.clear();
            StandIns.session().loginStore.history.slots.addAll(savedLogins);
        }
    }

    @Test
    public void theDrawersDemoSignsInControlsTheDemoUnitThroughTheCloudAndLeavingRevokesAndReturnsHome() throws Exception {
        HomeJobsTest.baseline();
        AdapterStub.Unit unit = StandIns.cloud.demoUnit();
        // Starting from "0" makes the later change to "1" observable as the cloud command's
        // effect.
        unit.set("pow", "0");
        app = App.start();
        accept(app);
        app.touch(app.find(R.id.mode_item));
        app.waitFor("the demo list", 30000, () -> !MainActivity.getModeFragment().units.isEmpty());
        // Passes when no dialog was ever shown or the latest one is dismissed.
        app.waitFor("the demo loaded", 10000, () -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(shown(app) instanceof UnitListFragment);
        assertTrue(app.screenTexts().containsAll(List.of("(1)", "Upstairs", unit.get("name"),
                app.activity.getString(R.string.title_unit_list))));
        assertEquals(app.activity.getString(R.string.title_demo), text(app, R.id.status_label));
        assertEquals(app.activity.getString(R.string.btn_exit_demo), text(app, R.id.login_button_text));
        // The stop item is hidden during the demo and visible again at home, which the end of the
        // test checks.
        assertEquals(View.GONE, app.find(R.id.stop_item).getVisibility());
        ClimatePanel card = MainActivity.getModeFragment().units.get(0);
        assertTrue("a remote unit", card.panel.findViewById(R.id.online_device).isShown());
        // Keeps the demo session's token so the same request can be made after leaving: 200 while
        // signed in, 403 once revoked.
        String token = MainActivity.getNetController().getLoginInfo().connection.address.value;
        assertEquals(200, cloud(token));

        // on from the card, confirmed as a remote unit; all off and the group on, each confirmed
        card.upButton.performClick();
        // Exactly one dialog, with the remote-unit warning, must appear before the command is
        // sent.
        assertEquals(List.of(app.activity.getString(R.string.remote_issue_on_en)), dialogs());
        ok();
        app.waitFor("the unit on through the cloud", 10000, () -> "1".equals(unit.get("pow")));
        // The all-on button switches to its active drawable once the unit reports on.
        assertEquals("btn_on_active_intl", drawable(app.find(android.R.id.content), R.id.all_on_button));
        app.find(R.id.all_off_button).performClick();
        assertEquals(List.of(app.activity.getString(R.string.confirm_all_off)), dialogs());
        ok();
        app.waitFor("the unit off through the cloud", 10000, () -> "0".equals(unit.get("pow")));
        // The "Upstairs" group header has its own all-on button, confirmed separately.
        MainActivity.getModeFragment().unitGroups.get("Upstairs").rootView.findViewById(R.id.group_all_on).performClick();
        assertEquals(List.of(app.activity.getString(R.string.confirm_group_all_on)), dialogs());
        ok();
        app.waitFor("the group on through the cloud", 10000, () -> "1".equals(unit.get("pow")));
        // the demo list's menu opens the group list
        shadowOf(app.activity).getOptionsMenu().findItem(R.id.demo_menu).getActionView().performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the groups item, because the shadow popup
        // is not clicked through the view tree.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.popup_item_groups));
        app.idle(300);
        assertTrue(shown(app) instanceof UnitListFragment2);
        // Returns to the demo list so the mode item below leaves demo mode.
        back(app);

        app.touch(app.find(R.id.mode_item));
        app.waitFor("home", 10000, () -> !MainActivity.getNetController().loginOverride.enabled);
        // Fully qualified because the climate package's UnitListFragment has the same simple name
        // as this package's UnitListFragment.
        assertTrue(shown(app) instanceof jp.co.peldarel.wwapp.view.climate.UnitListFragment);
        assertEquals(app.activity.getString(R.string.menu_disconnected), text(app, R.id.login_button_text));
        assertEquals(View.VISIBLE, app.find(R.id.stop_item).getVisibility());
        assertEquals(403, cloud(token));
    }

    @Test
    public void theEmptyListsDemoButtonStartsTheDemoAndARefusedDemoSignInReturnsHome() throws Exception {
        HomeJobsTest.baseline();
        // With every unit off the LAN, the home list is empty and shows "(0)" with the sign-in and
        // demo buttons.
        for (AdapterStub.Unit unit : StandIns.adapter.units()) {
            unit.onLan = false;
        }
        // never signed in: a saved automatic login (an earlier test's) would sign in by itself
        // from the empty list, alongside the demo
        savedLogins = new ArrayList<>(StandIns.session().loginStore.history.slots);
        StandIns.session().loginStore.history.slots.clear();
        app = App.start();
        accept(app);
        // btnAirCon is the empty list's button that starts the demo here.
        app.waitFor("the empty list's buttons", 30000, () -> app.find(R.id.btnAirCon) != null && app.find(R.id.btnAirCon).isShown());
        assertTrue(app.screenTexts().containsAll(List.of("(0)", app.activity.getString(R.string.start_not_loggedin),
                app.activity.getString(R.string.common_login), app.activity.getString(R.string.label_demo))));
        app.find(R.id.btnAirCon).performClick();
        app.waitFor("the demo list", 30000, () -> !MainActivity.getModeFragment().units.isEmpty());
        assertTrue(MainActivity.getNetController().loginOverride.enabled);
        assertTrue(app.screenTexts().contains(StandIns.cloud.demoUnit().get("name")));
        // Leaves the demo before the refusal case so the mode item signs in again.
        app.touch(app.find(R.id.mode_item));
        app.waitFor("home", 10000, () -> !MainActivity.getNetController().loginOverride.enabled);

        // the cloud refuses the demo account: the restart dialog, whose OK goes home
        StandIns.cloud.suspended.add("DEMO");
        // Clears earlier dialogs so the wait below only sees the refusal.
        ShadowDialog.reset();
        app.touch(app.find(R.id.mode_item));
        app.waitFor("the refusal", 10000, () -> dialogs().contains(app.activity.getString(R.string.common_restart)));
        ok();
        app.idle(300);
        // After OK, demo mode stays off and the climate list is shown.
        assertFalse(MainActivity.getNetController().loginOverride.enabled);
        assertTrue(shown(app) instanceof jp.co.peldarel.wwapp.view.climate.UnitListFragment);
    }

    /** Accepts the terms without waiting for the home list. */
    private static void accept(App app) {
        // The 100000 offset goes past any length of the terms text, so the view is at its end
        // before Accept is pressed.
        app.find(R.id.license_agreement_text).scrollTo(0, 100000);
        app.find(R.id.buttonAccept).performClick();
        app.idle(300);
    }

    /** The HTTP status the cloud stand-in gives a device list asked with this token. */
    private static int cloud(String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + StandIns.cloud.host() + "/common/device_list").openConnection();
        // The bearer token goes in an "Authentication" header, which is the header this request
        // sends it in.
        connection.setRequestProperty("Authentication", "bearer " + token);
        // getResponseCode sends the request; the tests expect 200 for a live token and 403 for a
        // revoked one.
        return connection.getResponseCode();
    }
}
