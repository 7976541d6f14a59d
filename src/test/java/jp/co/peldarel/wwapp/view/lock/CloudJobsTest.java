/*
 * Drives cloud login and logout, automatic login with token refresh, the settings screens and the
 * manual through MainActivity under Robolectric, with StandIns.cloud holding accounts and
 * StandIns.adapter holding units. Most tests call account() first, which takes every unit off the
 * LAN so the home list can only be filled from the cloud, then start the app with open() and act
 * through helpers that idle the looper for 100 ms after each action. The @Before method copies the
 * saved login history and the @After method puts it back, stops the dispatcher and restores Study
 * and the token lifetime, so tests share one session without carrying state into each other. The
 * dialog helpers wait for the newest showing non-progress AlertDialog before reading or pressing
 * it.
 */
package jp.co.peldarel.wwapp.view.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import ao.peldarel.remoapp.App;
import ao.peldarel.remoapp.MainActivity;
import ao.peldarel.remoapp.R;
import jp.co.peldarel.dknetlib.StandIns;
import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.dknetlib.convert.DeviceSlot;
import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.impl.RequestMode;
import jp.co.peldarel.dknetlib.info.impl.TemperatureCodec;
import jp.co.peldarel.wwapp.view.climate.ClimatePanel;
import stubs.AdapterStub;

/**
 * Cloud login and logout, automatic login and token refresh, the app settings and the manual, each
 * run from MainActivity against the cloud stand-in, which holds the unit "Study" for the account.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudJobsTest {
    /**
     * One password for every account the tests add; at 9 characters it clears the 8-character
     * minimum the login screen enforces in the rules test.
     */
    private static final String PASSWORD = "Passw0rd1";
    /**
     * View ids of the id-history popup's rows; a saved id's position in App.texts(popup) is used
     * as the index here, which assumes those texts come back in row order.
     */
    private static final int[] ROWS = {R.id.row1, R.id.row2, R.id.row3, R.id.row4, R.id.row5, R.id.row6, R.id.row7,
            R.id.row8, R.id.row9, R.id.row10};

    /**
     * Snapshot of the saved login slots, taken before each test so restore() can put back what
     * tests clear or add.
     */
    private final List<DeviceSlot> history = new ArrayList<>();

    @Before
    public void keepTheSavedLogins() throws Exception {
        // The slots are copied rather than the list kept, because tests clear that same list in
        // place.
        history.addAll(StandIns.session().loginStore.history.slots);
    }

    /** The saved logins and the stand-ins as they were; no session, no polling left. */
    @After
    public void restore() {
        // Stopping the dispatcher and cancelling the pending refresh keeps polling or a token
        // refresh from this test from running during the next one.
        DeviceSession.getDispatcher().stop();
        DeviceSession.getDispatcher().cancelRefresh();
        // Demo mode's login override and the remembered flag are switched off, whichever test
        // turned them on.
        session().setLoginOverride(false);
        session().setRemembered(false);
        // Clearing and refilling keeps the same list object the login store holds, with exactly
        // the snapshot's entries.
        session().loginStore.history.slots.clear();
        session().loginStore.history.slots.addAll(history);
        // Study (unit 2) is the unit account() registers with the cloud; it goes back to no cloud
        // id, password or port, method "home only" and power off.
        AdapterStub.Unit study = StandIns.adapter.unit(2);
        study.set("id", "");
        study.set("pw", "");
        study.set("port", "");
        study.set("method", "home only");
        study.set("pow", "0");
        // account() takes every unit off the LAN; this puts them all back.
        for (AdapterStub.Unit unit : StandIns.adapter.units()) {
            unit.onLan = true;
        }
        // The refresh test shortens the token lifetime to 61 s; 3600 is the lifetime restored
        // here.
        StandIns.cloud.tokenSeconds = 3600;
    }

    @Test
    public void loginListsTheAccountsUnitsFromTheCloudControlsThemThereAndLogoutEmptiesTheList() throws Exception {
        // Study is registered to j11user and no unit answers on the LAN, so any "Study" row must
        // come from the cloud.
        AdapterStub.Unit study = account("j11user");
        study.set("pow", "0");
        // no login saved by earlier tests: the login screen's save-ID stays off, so the logout is not followed by a sign-in
        StandIns.session().loginStore.history.slots.clear();
        // Taken before open() so the idle below ends 20 s after start, past the 15 s LAN search;
        // if login and listing took 6 s, it idles another 14 s.
        long started = System.currentTimeMillis();
        App app = open();
        logIn(app, "j11user", PASSWORD);
        app.waitFor("the account's unit on the home list", 20000, () -> app.screenTexts().contains("Study"));
        // the LAN search the home list began before the login (15 s) ends without emptying the list
        app.idle(started + 20000 - System.currentTimeMillis());
        assertTrue(app.screenTexts().contains("Study"));
        // Study is the only unit the account has, so it is card 0.
        ClimatePanel panel = MainActivity.getHomeFragment().units.get(0);
        assertTrue("a remote unit, from the cloud's device list", panel.unitInfo.config.readOnly);
        assertEquals(app.activity.getString(R.string.status_connected), text(app, R.id.status_label));
        assertTrue(text(app, R.id.error_message).contains("j11user"));
        // The access token is read from the login info's connection address value and kept to
        // check, after logout, that the cloud no longer takes it.
        String token = session().getLoginInfo().connection.address.value;
        assertTrue(cloudAccepts(token));

        // all on, confirmed: the cloud carries the set to the unit
        click(app, R.id.firstModeIcon);
        // The all-on action asks for confirmation; the positive button sends it.
        clickDialog(app, AlertDialog.BUTTON_POSITIVE);
        // pow was set to 0 above, so a 1 can only come from the set carried by the cloud.
        app.waitFor("the unit on through the cloud", 20000, () -> "1".equals(study.get("pow")));
        // panel.sending stays true until the read-back ends; waiting for it keeps the logout from
        // starting mid-request.
        app.waitFor("the read-back through the cloud", 20000, () -> !panel.sending);
        app.idle(3000);

        // logout from the drawer: confirm, revoke, back to the empty state
        app.touch(app.find(R.id.stop_item));
        // Confirms the drawer's logout dialog.
        clickDialog(app, AlertDialog.BUTTON_POSITIVE);
        // The empty state is recognised by the common_login text appearing on screen.
        app.waitFor("the empty state", 20000,
                () -> app.screenTexts().contains(app.activity.getString(R.string.common_login)));
        assertFalse(app.screenTexts().contains("Study"));
        assertFalse(session().isSessionActive());
        assertEquals(app.activity.getString(R.string.status_disconnected), text(app, R.id.status_label));
        // The same token that passed cloudAccepts above must now be refused.
        assertFalse("the cloud revoked the token", cloudAccepts(token));
    }

    @Test
    public void theLoginScreenKeepsItsRulesAndShowsEachRefusal() throws Exception {
        account("j11user");
        // Stores j11other with its password as the last login, which the login screen then fills
        // in and the id popup lists.
        session().setLoginInfo("j11other", "0therPassw0rd", false, true, null);
        App app = open();
        // With no session open, the drawer's stop item leads to the login screen.
        app.touch(app.find(R.id.stop_item));
        EditText id = (EditText) app.find(R.id.loginIdEditText);
        EditText password = (EditText) app.find(R.id.loginPasswordEditText);
        assertEquals("the last account is filled in", "j11other", id.getText().toString());
        assertEquals("its password was saved", "0therPassw0rd", password.getText().toString());

        // field limits: an id of 4 and a password of 8 characters at least
        id.setText("abc");
        password.setText("12345678");
        // A 3-character id keeps the button disabled even with an 8-character password.
        assertFalse(app.find(R.id.loginLoginButton).isEnabled());
        id.setText("abcd");
        password.setText("1234567");
        // A 7-character password keeps it disabled even with a valid 4-character id.
        assertFalse(app.find(R.id.loginLoginButton).isEnabled());
        password.setText("12345678");
        // 4 and 8 are the shortest lengths that enable the button.
        assertTrue(app.find(R.id.loginLoginButton).isEnabled());

        // save-id checks save-password too; unchecking save-password unchecks save-id
        click(app, R.id.loginIdSaveIcon);
        assertEquals(R.drawable.go_check_on, icon(app, R.id.loginPasswordSaveIcon));
        click(app, R.id.loginPasswordSaveIcon);
        assertEquals(R.drawable.go_check_off, icon(app, R.id.loginIdSaveIcon));

        // the id history: the popup lists the saved ids; a row fills the id and its saved password
        click(app, R.id.loginIdPopupButton);
        // The popup is the application's most recent PopupWindow; its texts are matched to ROWS by
        // index.
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        List<String> rows = App.texts(popup);
        assertTrue(rows.contains("j11other"));
        // Touches the row at j11other's position in the popup's text list.
        app.touch(popup.findViewById(ROWS[rows.indexOf("j11other")]));
        assertEquals("j11other", id.getText().toString());
        assertEquals("0therPassw0rd", password.getText().toString());

        // a wrong password: the account error, whose OK allows the next try
        id.setText("j11user");
        password.setText("wrongPassw0rd");
        click(app, R.id.loginLoginButton);
        // dialogMessage waits up to 20 s for a showing dialog, so the refusal may arrive
        // asynchronously.
        assertEquals(app.activity.getString(R.string.accountErrorMessage), dialogMessage(app));
        clickDialog(app, AlertDialog.BUTTON_POSITIVE);
        assertFalse(session().isSessionActive());

        // a refused (suspended) account: the restart dialog
        StandIns.cloud.suspended.add("j11user");
        password.setText(PASSWORD);
        // The finally lifts the suspension even if the assertion fails, so later logins for this
        // id are not refused.
        try {
            click(app, R.id.loginLoginButton);
            assertEquals(app.activity.getString(R.string.common_restart), dialogMessage(app));
        } finally {
            StandIns.cloud.suspended.remove("j11user");
        }
        clickDialog(app, AlertDialog.BUTTON_POSITIVE);

        // no answer from the cloud: the retry dialog
        String server = System.getProperty("dknetlib.server");
        // Points the cloud host property at an address where no answer is expected; the old value
        // is put back in finally so later tests reach the cloud again.
        System.setProperty("dknetlib.server", "127.0.0.1:9");
        try {
            click(app, R.id.loginLoginButton);
            assertEquals(app.activity.getString(R.string.common_not_ready_for_setup), dialogMessage(app));
        } finally {
            System.setProperty("dknetlib.server", server);
        }
        assertFalse(session().isSessionActive());
    }

    @Test
    public void aSavedAccountLogsInAtStartAwayFromHomeAndItsTokenIsRefreshedNearItsEnd() throws Exception {
        account("j11auto");
        // Saves j11auto with its password and flags so the app logs in by itself at start, with no
        // login screen step.
        session().setLoginInfo("j11auto", PASSWORD, true, true, null);
        StandIns.cloud.tokenSeconds = 61;
        App app = open();
        app.waitFor("the account's unit after the automatic login", 40000, () -> app.screenTexts().contains("Study"));
        assertTrue(session().isSessionActive());
        assertTrue(text(app, R.id.error_message).contains("j11auto"));

        // 61 s of token left: the next request to the cloud refreshes it first
        String first = session().getLoginInfo().connection.address.value;
        // Tokens issued from now on last 3600 s, so the refreshed one is not refreshed again
        // during the waits below.
        StandIns.cloud.tokenSeconds = 3600;
        app.idle(2000);
        // refresh() makes a request to the cloud, which is what triggers the refresh of the
        // near-expiry token.
        MainActivity.getHomeFragment().refresh();
        // A different address value means a new token was stored in the login info.
        app.waitFor("a new token", 20000, () -> !first.equals(session().getLoginInfo().connection.address.value));
        assertTrue(cloudAccepts(session().getLoginInfo().connection.address.value));
        // The replaced token is refused once the new one is issued.
        assertFalse(cloudAccepts(first));
        app.waitFor("the unit listed again with the new token", 20000, () -> app.screenTexts().contains("Study"));
    }

    @Test
    public void settingsSwitchTheTemperatureUnitShowTermsNoticesAndVersionAndLogoutClearsTheSavedLogins() throws Exception {
        AdapterStub.Unit study = account("j11set");
        App app = open();
        logIn(app, "j11set", PASSWORD);
        app.waitFor("the account's unit on the home list", 20000, () -> app.screenTexts().contains("Study"));
        // Pause then resume: the password key checked next is expected to be written when the app
        // is left.
        app.controller.pause().resume();
        // Opened in mode 0, Context.MODE_PRIVATE, under the name "wwapp".
        SharedPreferences preferences = session().loginStore.context.getSharedPreferences("wwapp", 0);
        assertTrue("saved when the app was left", preferences.contains("j11set_password_encrypted"));
        app.touch(app.find(R.id.about_item));
        assertEquals("1.0", text(app, R.id.version_text));

        // temperature unit: °F, and the home list follows
        click(app, R.id.unit_status_layout);
        // Picking the F button switches the session to Fahrenheit at once, before the settings
        // close.
        click(app, R.id.RadioButtonF);
        assertTrue(session().isFahrenheit());
        back(app);
        // After one back, the settings show the unit status icon for the new unit.
        assertEquals(R.drawable.item_txt_aptpl, icon(app, R.id.unit_status_icon));
        try {
            back(app);
            // The expected text is String.valueOf of the converted double, so the home list must
            // show it formatted the same way, decimals included.
            String fahrenheit = String.valueOf(TemperatureCodec.celsiusToFahrenheit(Double.parseDouble(study.get("stemp"))));
            app.waitFor("°F on the home list", 20000, () -> app.screenTexts().contains(fahrenheit));
        } finally {
            // Back to Celsius even if the wait fails, so later tests read temperatures in °C.
            session().setTempUnit(TemperatureCodec.UNIT_CELSIUS);
        }

        // terms read-only, open-source notices
        app.touch(app.find(R.id.about_item));
        click(app, R.id.terms_of_use_layout);
        assertTrue(app.screenTexts().contains(app.activity.getString(R.string.terms_of_use)));
        // Terms opened from the settings show no accept button, so they are read only.
        assertFalse(app.find(R.id.buttonAccept).isShown());
        back(app);
        click(app, R.id.help_layout);
        // The notices page is the open_source.html asset loaded into the web view.
        assertEquals("file:///android_asset/open_source.html", shadowOf((WebView) app.find(R.id.openSourceWebView)).getLastLoadedUrl());
        back(app);

        // logout: the saved logins, the accepted terms and the session are gone
        DeviceNode listed = MainActivity.getHomeFragment().units.get(0).unitInfo;
        click(app, R.id.logout_layout);
        clickDialog(app, AlertDialog.BUTTON_POSITIVE);
        // Logout removes the encrypted password and id-history keys from the preferences, empties
        // the slots and clears the terms acceptance.
        assertFalse(preferences.contains("j11set_password_encrypted"));
        assertFalse(preferences.contains("key_id_history_00_encrypted"));
        assertTrue(session().loginStore.history.slots.isEmpty());
        assertFalse(session().loginStore.termsOfUse);
        assertFalse(session().isSessionActive());
        assertEquals(app.activity.getString(R.string.status_disconnected), text(app, R.id.status_label));
        // a unit listed before is asked without a token and without a crash
        StandIns.read(listed, RequestMode.BASIC_INFO, null);
    }

    @Test
    public void aLogoutInDemoModeEndsDemoModeWhenTheSettingsClose() throws Exception {
        App app = open();
        app.touch(app.find(R.id.mode_item));
        // The demo login is done when the override is on and login info exists.
        app.waitFor("the demo login", 20000, () -> session().loginOverride.enabled && session().getLoginInfo() != null);
        app.touch(app.find(R.id.about_item));
        click(app, R.id.logout_layout);
        clickDialog(app, AlertDialog.BUTTON_POSITIVE);
        assertTrue("demo mode lasts while the settings show", session().loginOverride.enabled);
        back(app);
        // Leaving the settings is what ends demo mode after a logout there.
        assertFalse(session().loginOverride.enabled);
        assertFalse(session().isSessionActive());
        // Identity comparison: the fragment in the latest_unit_list container must be the very
        // home fragment instance.
        assertTrue(app.activity.getFragmentManager().findFragmentById(R.id.latest_unit_list)
                == MainActivity.getHomeFragment());
    }

    @Test
    public void theManualOpensFromTheDrawer() throws Exception {
        App app = open();
        app.touch(app.find(R.id.manual_item));
        assertTrue(app.screenTexts().contains(app.activity.getString(R.string.pageTitleManual)));
        // The manual loads the index page of the ManualTH asset folder.
        assertEquals("file:///android_asset/ManualTH/index.html", shadowOf((WebView) app.find(R.id.manualWebView)).getLastLoadedUrl());
    }

    /** The cloud stand-in's account with the unit "Study" registered to it; no unit answers on this LAN. */
    private static AdapterStub.Unit account(String id) throws Exception {
        StandIns.session();
        for (AdapterStub.Unit unit : StandIns.adapter.units()) {
            unit.onLan = false;
        }
        // Every account gets the shared PASSWORD.
        StandIns.cloud.addAccount(id, PASSWORD);
        AdapterStub.Unit study = StandIns.adapter.unit(2);
        // Registering Study to the account makes the cloud's device list return it.
        StandIns.cloud.register(id, study);
        return study;
    }

    private static DeviceSession session() {
        // The session is MainActivity's net controller, looked up again on every call.
        return MainActivity.getNetController();
    }

    /** The app started, with the terms accepted if they are shown. */
    private static App open() throws Exception {
        App app = App.start();
        // The terms screen only shows while terms are not yet accepted; the text is scrolled past
        // its end before Accept is pressed, then a short idle lets the next screen appear.
        if (app.find(R.id.buttonAccept) != null && app.find(R.id.buttonAccept).isShown()) {
            app.find(R.id.license_agreement_text).scrollTo(0, 100000);
            click(app, R.id.buttonAccept);
            app.idle(100);
        }
        return app;
    }

    private static void logIn(App app, String id, String password) {
        // Opens the login screen from the drawer, so it is meant for a logged-out app.
        app.touch(app.find(R.id.stop_item));
        ((EditText) app.find(R.id.loginIdEditText)).setText(id);
        ((EditText) app.find(R.id.loginPasswordEditText)).setText(password);
        click(app, R.id.loginLoginButton);
    }

    private static void click(App app, int id) {
        // Every click idles 100 ms so posted handlers run before the next step.
        app.find(id).performClick();
        app.idle(100);
    }

    /** The drawable resource an image view shows. */
    private static int icon(App app, int id) {
        // Compares drawables by the resource id they were created from, since drawable objects
        // themselves can't be compared.
        return shadowOf(((ImageView) app.find(id)).getDrawable()).getCreatedFromResId();
    }

    private static String text(App app, int id) {
        return ((TextView) app.find(id)).getText().toString();
    }

    private static void back(App app) {
        // Sends the key to the activity's onKeyDown so its own back handling runs.
        app.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        app.idle(100);
    }

    /** Waits for a newly shown dialog and returns its message. */
    private static String dialogMessage(App app) {
        // A one-slot array lets the lambda hand out the dialog it found.
        AlertDialog[] shown = new AlertDialog[1];
        app.waitFor("a dialog", 20000, () -> {
            shown[0] = ShadowAlertDialog.getLatestAlertDialog();
            // ProgressDialog extends AlertDialog, so it is excluded to skip busy spinners and wait
            // for a real message.
            return shown[0] != null && shown[0].isShowing() && !(shown[0] instanceof ProgressDialog);
        });
        return shadowOf(shown[0]).getMessage().toString();
    }

    private static void clickDialog(App app, int button) {
        // Waits for the dialog first; its message is not needed here.
        dialogMessage(app);
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Reset clears the latest-dialog record so the next dialogMessage can't pick up this
        // dismissed one.
        ShadowAlertDialog.reset();
        app.idle(100);
    }

    /** Whether the cloud stand-in takes this access token (its device list answers). */
    private static boolean cloudAccepts(String token) throws Exception {
        // Asks the cloud's device_list endpoint on its host, over plain HTTP.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + StandIns.cloud.host() + "/common/device_list").openConnection();
        connection.setRequestProperty("Authentication", "bearer " + token);
        try {
            // Only status 200 counts as accepted; any other code returns false.
            return connection.getResponseCode() == 200;
        } finally {
            connection.disconnect();
        }
    }
}
