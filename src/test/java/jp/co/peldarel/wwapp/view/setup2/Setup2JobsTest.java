/*
 * Drives the adapter setup wizard end to end under Robolectric, one user path per test. Each test
 * calls start to open the home list and choose which AdapterStub units answer, then moves on with
 * tap, tapText, done and answer. After each move, expect polls the fragment in the
 * latest_unit_list container until it has the wanted type and a view, and checks its step on the
 * progress bar. start saves every unit's KEYS settings, and restoreUnits writes them back after
 * each test along with answering and scanMillis, so a test may change unit modes freely.
 */
package jp.co.peldarel.wwapp.view.setup2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.HashMap;
import java.util.Map;

import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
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
import stubs.AdapterStub;

/**
 * The adapter setup wizard (shared/reading/setup2.md A), opened from the drawer's remote item or the
 * empty list's Setup button and run against the adapter stand-in: unit 3 is the STMicro adapter in
 * access-point mode (its address is the AP address), the others are put in AP mode where a test
 * needs them and silenced where only one unit may answer.
 */
@RunWith(RobolectricTestRunner.class)
public class Setup2JobsTest {
    /**
     * Space-separated unit settings that start saves for every unit and restoreUnits writes back;
     * a setting a test changes that is not listed here carries over into later tests.
     */
    static final String KEYS = "adp_mode ssid security key auto_ip auto_dns ipaddr netmask gateway dns1 dns2 lpw";
    /**
     * Unit index to key to value, as read by start before the test changes anything; it stays
     * empty if a test fails before start runs.
     */
    final Map<Integer, Map<String, String>> saved = new HashMap<>();
    App app;

    @After
    public void restoreUnits() {
        // Covers every unit even if start never ran; getOrDefault then gives an empty map, so only
        // answering and scanMillis are reset.
        for (int i = 0; i < StandIns.adapter.units().size(); i++) {
            AdapterStub.Unit unit = StandIns.adapter.unit(i);
            unit.setAnswering(true);
            // Undoes the Long.MAX_VALUE / 2 that some tests set to keep a unit's scan from
            // finishing.
            unit.scanMillis = 0;
            for (Map.Entry<String, String> kept : saved.getOrDefault(i, new HashMap<>()).entrySet()) {
                unit.set(kept.getKey(), kept.getValue());
            }
        }
    }

    /** Starts on the home list; then only the given units answer (the phone is on their access point). */
    void start(int... answering) throws Exception {
        app = App.startHome();
        // the home list's search hands what it still finds to the next search's listener
        app.waitForTheHomeSearch();
        // Units are read and silenced only after the home search has ended. Every unit is silenced
        // first and the ones named in answering are turned back on, so start() with no arguments
        // leaves no unit answering.
        for (int i = 0; i < StandIns.adapter.units().size(); i++) {
            saved.put(i, new HashMap<>());
            for (String key : KEYS.split(" ")) {
                saved.get(i).put(key, StandIns.adapter.unit(i).get(key));
            }
            StandIns.adapter.unit(i).setAnswering(false);
        }
        for (int i : answering) {
            StandIns.adapter.unit(i).setAnswering(true);
        }
    }

    @Test
    public void guideScreensFollowEachOtherForBothSetupModes() throws Exception {
        // The first half runs simple setup, which leaves wizard step 2 through button_qa and the
        // caution dialog. The second half walks the guide screens and then repeats the walk in
        // operation setup.
        start(0, 1, 2, 3);
        app.touch(app.find(R.id.remote_item));
        expect(ModeSelectFragment.class, 1);
        tap(R.id.wwuk_simple_setup);
        expect(WizardStep2Fragment.class, 2);
        tap(R.id.button_qa);
        answer(R.string.caution_string, DialogInterface.BUTTON_NEGATIVE);
        // An empty back stack means every wizard fragment was popped and the home list is showing
        // again.
        app.waitFor("the home list", 10000, () -> app.activity.getFragmentManager().getBackStackEntryCount() == 0);
        app.touch(app.find(R.id.remote_item));
        expect(ModeSelectFragment.class, 1);
        tap(R.id.wwuk_simple_setup);
        expect(WizardStep2Fragment.class, 2);
        tap(R.id.button_back);
        expect(WelcomeFragment.class, 3);
        tap(R.id.setup_step_button);
        expect(StepFragment.class, 4);
        tap(R.id.btnOK);
        expect(ProgressFragment.class, 5);
        tap(R.id.btnNext);
        expect(ResultFragment.class, 7);
        assertFalse(app.screenTexts().contains(app.activity.getString(R.string.result_check)));
        tap(R.id.btnNext);
        expect(ConnectConfirmFragment.class, 10);
        tap(R.id.back_navigation_button);
        expect(ModeSelectFragment.class, 1);

        // Operation setup skips wizard step 2 and opens the welcome screen directly.
        tap(R.id.wwuk_operation_setup);
        expect(WelcomeFragment.class, 3);
        tap(R.id.setup_step_button);
        expect(StepFragment.class, 4);
        // In operation setup StepFragment hides btnOK, so this path goes on through btnProblem to
        // ErrorFragment.
        assertEquals(View.GONE, view(R.id.btnOK).getVisibility());
        tap(R.id.btnProblem);
        expect(ErrorFragment.class, 7);
        assertTrue(app.screenTexts().contains(app.activity.getString(R.string.result_check)));
        tap(R.id.btnNext);
        expect(ConnectConfirmFragment.class, 10);
        tap(R.id.back_navigation_button);
        expect(ConnectGuideFragment.class, 7);
        tap(R.id.next_button);
        expect(ConnectConfirmFragment.class, 10);
        tap(R.id.back_navigation_button);
        // The second back press from ConnectConfirmFragment asks first; the positive button leads
        // to SetupStepFragment rather than the guide.
        answer(R.string.show_descisive_operation_title, DialogInterface.BUTTON_POSITIVE);
        expect(SetupStepFragment.class, 7);
        // action_navigation lives in the activity's bar, not inside the screen, so it is found
        // through app.find instead of tap.
        app.find(R.id.action_navigation).performClick();
        expect(ConnectConfirmFragment.class, 10);
        tap(R.id.done_button);
        answer(R.string.finish_wirelesslan_connect_title, DialogInterface.BUTTON_POSITIVE);
        app.waitFor("the home list", 10000, () -> app.activity.getFragmentManager().getBackStackEntryCount() == 0);
    }

    @Test
    public void unitInApModeIsFoundAndJoinsTheChosenNetworkWithAFixedAddress() throws Exception {
        start(3);
        AdapterStub.Unit unit = StandIns.adapter.unit(3);
        String reboots = unit.get("reboots");
        app.touch(app.find(R.id.remote_item));
        expect(ModeSelectFragment.class, 1);
        tap(R.id.wwuk_simple_setup);
        tap(R.id.button_back);
        expect(WelcomeFragment.class, 3);
        tap(R.id.setup_wizard_button);
        expect(WizardStep4Fragment.class, 4);
        tap(R.id.button_skip);
        expect(WizardStepFragment.class, 6);
        tap(R.id.button_next);
        expect(SetupStepFragment.class, 7);
        tap(R.id.setup_next);
        expect(FirmwareUpdateFragment.class, 8);
        // simple setup may go back over the last two steps first
        tap(R.id.setup_retry);
        // The positive answer sends the wizard back to step 5, and btnNext then goes to step 6
        // again.
        answer(R.string.caution_string, DialogInterface.BUTTON_POSITIVE);
        expect(ProgressFragment.class, 5);
        tap(R.id.btnNext);
        expect(WizardStepFragment.class, 6);
        tap(R.id.button_next);
        expect(FirmwareUpdateFragment.class, 8);
        tap(R.id.setup_next);

        // the STMicro unit (unregistered: reached on its own access point) gets its Wi-Fi screen
        expect(WifiSettingFragment2.class, -1);
        // Waits for Neighbour, the row checked last, before reading any row icon.
        app.waitFor("the scanned networks", 20000, () -> app.screenTexts().contains("Neighbour"));
        // icon returns the drawable's resource id, so each assertion checks both the signal level
        // and the lock badge chosen for that row.
        assertEquals(R.drawable.wifi_signal_3_lock, icon("HomeNet"));
        assertEquals(R.drawable.wifi_signal_2, icon("Guest WiFi"));
        assertEquals(R.drawable.wifi_signal_1_lock, icon("Neighbour"));
        tapText("Neighbour");
        expect(WifiPasswordFragment.class, -1);
        assertEquals(View.VISIBLE, view(R.id.edit_wifi_password_box).getVisibility());
        // ip_layer opens the IP settings before the password is entered; done there returns to
        // WifiPasswordFragment.
        tap(R.id.ip_layer);
        expect(IpSettingsFragment.class, -1);
        ((CompoundButton) view(R.id.auto_ip_switch)).setChecked(false);
        ((EditText) view(R.id.ip_address)).setText("192.168.1.40");
        ((EditText) view(R.id.et_gateway)).setText("192.168.1.1");
        ((EditText) view(R.id.netmask)).setText("255.255.255.0");
        // With automatic IP off, done stays disabled while only address, gateway and netmask are
        // filled; dns1 is the field that enables it.
        assertFalse(done().isEnabled());
        ((EditText) view(R.id.dns1)).setText("192.168.1.1");
        assertTrue(done().isEnabled());
        done().performClick();
        expect(WifiPasswordFragment.class, -1);
        // a secured network needs its password
        assertFalse(done().isEnabled());
        ((EditText) view(R.id.edit_wifi_password)).setText("neighbour pass");
        assertTrue(done().isEnabled());
        done().performClick();

        expect(ConfirmFragment.class, 10);
        app.waitFor("the unit rebooted into the network", 20000, () -> !unit.get("reboots").equals(reboots));
        assertEquals("Neighbour", unit.get("ssid"));
        assertEquals("neighbour pass", unit.get("key"));
        assertEquals("0", unit.get("auto_ip"));
        assertEquals("192.168.1.40", unit.get("ipaddr"));
        assertEquals("255.255.255.0", unit.get("netmask"));
        assertEquals("run", unit.get("adp_mode"));
        // onKeyDown returns false for Back while ConfirmFragment shows.
        assertFalse(app.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        tap(R.id.magnet);
        app.waitFor("the home list", 60000, () -> app.activity.getFragmentManager().getBackStackEntryCount() == 0);
    }

    @Test
    public void firmwareCheckFindsARealtekUnitWhoseListIsScannedAgainAndItJoinsItsNetwork() throws Exception {
        // No unit answers, so the search reached by operationSetupUntilTheSearch finds nothing and
        // the firmware check screen opens.
        start();
        AdapterStub.Unit unit = StandIns.adapter.unit(1);
        String reboots = unit.get("reboots");
        operationSetupUntilTheSearch();
        // nothing answers: the wizard's next step looks again
        expect(FirmwareCheckFragment.class, 9);

        // The unit is put in ap mode, its scan is kept from finishing, and only then is it allowed
        // to answer, so the search behind button_next finds it with a scan still running.
        unit.set("adp_mode", "ap");
        unit.scanMillis = Long.MAX_VALUE / 2;
        unit.setAnswering(true);
        tap(R.id.button_next);
        expect(WifiSettingFragment.class, -1);
        Dialog progress = ShadowDialog.getLatestDialog();
        WifiSettingFragment list = (WifiSettingFragment) screen();
        // retryCount is read from the fragment itself; after one retry scanMillis drops to 0 so
        // the scan can finish.
        app.waitFor("the scan result retried after LOCK NG", 20000, () -> list.retryCount == 1);
        unit.scanMillis = 0;
        app.waitFor("the scanned networks", 20000, () -> app.screenTexts().contains("Neighbour"));
        // the list came on a retry of the first load: the scan the unit was asked for still follows
        assertTrue(progress.isShowing());
        app.waitFor("the rescanned list", 20000, () -> !progress.isShowing());
        // HomeNet comes preselected, and wifi_ssid opens the password screen for it; the unit ends
        // with ssid HomeNet.
        assertEquals("HomeNet", ((TextView) view(R.id.selected_ssid)).getText().toString());

        tap(R.id.wifi_ssid);
        expect(WifiPasswordFragment.class, -1);
        ((EditText) view(R.id.edit_wifi_password)).setText("new home key");
        done().performClick();
        expect(ConfirmFragment.class, 10);
        app.waitFor("the unit rebooted into the network", 20000, () -> !unit.get("reboots").equals(reboots));
        assertEquals("HomeNet", unit.get("ssid"));
        assertEquals("new home key", unit.get("key"));
        assertEquals("1", unit.get("auto_ip"));
        assertEquals("run", unit.get("adp_mode"));

        // reset goes back to step 6, and button_next then leads to the unit search at step 8.
        tap(R.id.reset);
        expect(WizardStepFragment.class, 6);
        tap(R.id.button_next);
        expect(DeviceSearchFragment.class, 8);
        tap(R.id.first_button);
        // Checks the home fragment itself rather than an empty back stack.
        app.waitFor("the home list", 40000, () -> screen() == MainActivity.getHomeFragment());
    }

    @Test
    public void noUnitAnsweringEndsInTheSearchErrorFromTheEmptyListSetup() throws Exception {
        start();
        // With no unit answering, the consumption item's list stays empty until its Setup button
        // shows.
        app.touch(app.find(R.id.consumption_item));
        app.waitFor("the empty list's Setup button", 40000, () -> app.find(R.id.btnSetup) != null && app.find(R.id.btnSetup).isShown());
        app.find(R.id.btnSetup).performClick();
        expect(ModeSelectFragment.class, 1);
        tap(R.id.wwuk_operation_setup);
        tap(R.id.setup_wizard_button);
        expect(SetupStepFragment.class, 7);
        tap(R.id.setup_next);
        expect(FirmwareUpdateFragment.class, 8);
        assertEquals(View.GONE, view(R.id.setup_retry).getVisibility());
        tap(R.id.setup_next);
        expect(FirmwareCheckFragment.class, 9);
        tap(R.id.button_next);
        // Answering the caution dialog sends the wizard back to step 7.
        answer(R.string.caution_string, DialogInterface.BUTTON_POSITIVE);
        expect(SetupStepFragment.class, 7);
    }

    @Test
    public void adapterErrorsOnTheWifiListShowTheirDialogs() throws Exception {
        start(0);
        AdapterStub.Unit unit = StandIns.adapter.unit(0);
        unit.set("adp_mode", "ap");
        // The adapter's lpw is given a value, so the list screen shows the common_select_method
        // alert.
        unit.set("lpw", "4321");
        operationSetupUntilTheSearch();
        // a lock password the phone does not know
        expect(WifiSettingFragment.class, -1);
        // The third argument also checks the alert's message.
        answer(R.string.common_info, DialogInterface.BUTTON_POSITIVE, R.string.common_select_method);
        app.waitFor("the home list", 10000, () -> app.activity.getFragmentManager().getBackStackEntryCount() == 0);

        // a scan that never ends
        unit.set("lpw", "");
        // Clearing lpw removes the first error, and the scan that never finishes brings on the
        // second.
        unit.scanMillis = Long.MAX_VALUE / 2;
        operationSetupUntilTheSearch();
        expect(WifiSettingFragment.class, -1);
        WifiSettingFragment list = (WifiSettingFragment) screen();
        answer(R.string.common_info, DialogInterface.BUTTON_POSITIVE, R.string.setup_2_no_device);
        // By the time the setup_2_no_device alert shows, the list has retried its load three
        // times.
        assertEquals(3, list.retryCount);
    }

    @Test
    public void realtekUnitsReloadedListAsksToReconnectAndAnAlreadyRunningUnitGoesHome() throws Exception {
        start(1);
        AdapterStub.Unit unit = StandIns.adapter.unit(1);
        unit.set("adp_mode", "ap");
        operationSetupUntilTheSearch();
        expect(WifiSettingFragment.class, -1);
        app.waitFor("the scanned networks", 20000, () -> app.screenTexts().contains("Neighbour"));
        tap(R.id.reload_wifi_button);
        expect(ConnectFragment.class, 10);
        assertTrue(app.screenTexts().contains(app.activity.getString(R.string.connect_description_marvell)));
        // the unit turns out to be running on the home network already
        unit.set("adp_mode", "run");
        // The unit is in run mode when the connect is submitted, and the wizard ends on the home
        // list.
        tap(R.id.btnSubmit);
        app.waitFor("the home list", 40000, () -> app.activity.getFragmentManager().getBackStackEntryCount() == 0);
        // Identity comparison with the activity's single home fragment.
        assertTrue(screen() == MainActivity.getHomeFragment());
    }

    @Test
    public void unitMissingAfterTheNewSettingsIsSearchedAgainByItsAddress() throws Exception {
        start(3);
        AdapterStub.Unit unit = StandIns.adapter.unit(3);
        operationSetupUntilTheSearch();
        expect(WifiSettingFragment2.class, -1);
        app.waitFor("the scanned networks", 20000, () -> app.screenTexts().contains("Guest WiFi"));
        // a new scan: the phone then joins the adapter's access point again and comes back to the list
        tap(R.id.setup_connect);
        expect(ConnectFragment.class, 10);
        assertTrue(app.screenTexts().contains(app.activity.getString(R.string.connect_description)));
        tap(R.id.btnSubmit);
        expect(WifiSettingFragment2.class, -1);
        app.waitFor("the scanned networks", 20000, () -> app.screenTexts().contains("Guest WiFi"));
        tapText("Guest WiFi");
        expect(WifiPasswordFragment.class, -1);
        assertEquals(View.GONE, view(R.id.edit_wifi_password_box).getVisibility());
        done().performClick();
        expect(ConfirmFragment.class, 10);
        // Polls the unit until the chosen network is stored.
        app.waitFor("the unit joined the network", 20000, () -> "Guest WiFi".equals(unit.get("ssid")));

        // Silenced before magnet, so the unit is not found once the settings are applied; the
        // error alert leads back to step 6.
        unit.setAnswering(false);
        tap(R.id.magnet);
        answer(R.string.dlg_title_error, DialogInterface.BUTTON_POSITIVE);
        expect(WizardStepFragment.class, 6);
        tap(R.id.button_next);
        expect(DeviceSearchFragment.class, 8);
    }

    @Test
    public void aRetriedConnectThatFindsNoUnitShowsTheSearchErrorNotTheLastUnit() throws Exception {
        start(3);
        AdapterStub.Unit unit = StandIns.adapter.unit(3);
        operationSetupUntilTheSearch();
        expect(WifiSettingFragment2.class, -1);
        tap(R.id.setup_connect);
        expect(ConnectFragment.class, 10);
        tap(R.id.btnSubmit);
        expect(WifiSettingFragment2.class, -1);
        // Back goes through the activity's onKeyDown, the same path as the hardware key.
        app.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        expect(ConnectFragment.class, 10);

        unit.setAnswering(false);
        // With the unit silent, the retried connect ends at the firmware check, step 9.
        tap(R.id.btnSubmit);
        expect(FirmwareCheckFragment.class, 9);
    }

    /** Operation setup from the drawer to the unit search (setup step 8). */
    void operationSetupUntilTheSearch() {
        app.touch(app.find(R.id.remote_item));
        expect(ModeSelectFragment.class, 1);
        tap(R.id.wwuk_operation_setup);
        expect(WelcomeFragment.class, 3);
        tap(R.id.setup_wizard_button);
        expect(SetupStepFragment.class, 7);
        tap(R.id.setup_next);
        expect(FirmwareUpdateFragment.class, 8);
        // Ends on the tap with no expect, so each caller checks the screen the search led to.
        tap(R.id.setup_next);
    }

    Fragment screen() {
        // Every wizard screen is the fragment held in the latest_unit_list container.
        return app.activity.getFragmentManager().findFragmentById(R.id.latest_unit_list);
    }

    /** Waits for the screen; progress is its step on the bar of 10 (-1: no bar). */
    void expect(Class<? extends Fragment> type, int progress) {
        try {
            // A view is required so that view and tap calls after expect find the screen's layout.
            app.waitFor(type.getSimpleName(), 40000, () -> type.isInstance(screen()) && screen().getView() != null);
        } catch (AssertionError e) {
            // Adds the current screen's class and its texts to the timeout message.
            throw new AssertionError(e.getMessage() + ", on " + screen().getClass().getSimpleName() + " " + app.screenTexts());
        }
        // A negative progress skips the bar check, for screens that have no bar.
        if (progress >= 0) {
            assertEquals(type.getSimpleName(), progress, bar(screen().getView()).getProgress());
        }
    }

    /**
     * Depth first, returning the first ProgressBar in child order, or null if the tree has none.
     */
    static ProgressBar bar(View view) {
        if (view instanceof ProgressBar) {
            return (ProgressBar) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ProgressBar found = bar(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    View view(int id) {
        return screen().getView().findViewById(id);
    }

    void tap(int id) {
        view(id).performClick();
        // The 50 ms idle lets the click's posted work and fragment changes run before the next
        // step.
        app.idle(50);
    }

    /** The row showing the text (a network row, found by its name). */
    View row(String text) {
        View found = find(screen().getView(), text);
        // Climbs from the matching TextView to its first clickable ancestor, the list row that
        // takes the tap.
        while (!found.isClickable()) {
            found = (View) found.getParent();
        }
        return found;
    }

    void tapText(String text) {
        row(text).performClick();
        app.idle(50);
    }

    int icon(String network) {
        ImageView icon = (ImageView) row(network).findViewById(R.id.wifi_item_icon);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    static View find(View root, String text) {
        // Only an exact match of the whole text counts.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The check button that the wizard's option menu shows in the action bar. */
    View done() {
        // Idles first so that work queued after a text change is applied before the menu item is
        // read.
        app.idle(50);
        return shadowOf(app.activity).getOptionsMenu().findItem(R.id.option_done).getActionView();
    }

    /** Waits for the alert with the title (and message) and presses one of its buttons. */
    void answer(int title, int button, int... message) {
        String text = app.activity.getString(title);
        // Only the latest alert is checked, and it must be showing with this exact title; older
        // alerts are ignored.
        app.waitFor("alert " + text, 40000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && text.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        // Each message id is compared with the same alert's message, so callers pass at most one.
        for (int m : message) {
            assertEquals(app.activity.getString(m), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        }
        // button is a DialogInterface constant such as BUTTON_POSITIVE or BUTTON_NEGATIVE.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        app.idle(50);
    }
}
