/*
 * Exercises a unit's device-info screens under Robolectric: a card on the home list is opened,
 * then its control screen, then its settings, and each row's effect is checked on StandIns.adapter
 * units (LED and identify, daylight saving and zone, remote access, key entry and resets, firmware
 * upload). Each test starts the session, sets the unit keys it needs, starts the home screen, and
 * puts those keys back in finally so the shared units stay as the other tests expect. Navigation
 * goes through open() and reset(), while panel() and button() come from LockJobsTest.
 */
package jp.co.peldarel.wwapp.view.lock;

import static jp.co.peldarel.wwapp.view.lock.LockJobsTest.button;
import static jp.co.peldarel.wwapp.view.lock.LockJobsTest.panel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import ao.peldarel.remoapp.App;
import ao.peldarel.remoapp.R;
import jp.co.peldarel.dknetlib.StandIns;
import jp.co.peldarel.wwapp.view.zone.ZoneAdapter;
import stubs.AdapterStub;

/**
 * Issue 13 (and the adapter key of issue 12): the device-info menu of a unit, opened from its
 * control screen, and what it opens, against the adapter and cloud stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoJobsTest {
    /**
     * Relative path, so it resolves against the working directory; the upload test reads this file
     * from disk to compare with what the unit received.
     */
    static final String FIRMWARE = "src/main/assets/STMicroWireless/3_4_3/dkacstm-wlan_3_4_3.bin";

    @Test
    public void theMenuShowsTheUnitSwitchesItsLedAndIdentifiesIt() throws Exception {
        StandIns.session();
        AdapterStub.Unit living = StandIns.adapter.unit(0);
        // The LED starts on so one tap of the switch has an off to reach.
        living.set("led", "1");
        try {
            App app = App.startHome();
            open(app, "Living room");
            assertEquals("Living room", text(app, R.id.deviceName));
            assertEquals("0A12", text(app, R.id.deviceModel));
            assertEquals("1.14.0", text(app, R.id.version));
            assertEquals("0A:1B:2C:3D:4E:02", text(app, R.id.macAddress));
            assertEquals(app.activity.getString(R.string.device_info_cert_ng), text(app, R.id.cert));

            // One tap turns the LED key from 1 to 0.
            app.find(R.id.ledSwitch).performClick();
            app.waitFor("the LED off", 10000, () -> "0".equals(living.get("led")));

            app.find(R.id.nameRow).performClick();
            // The name row sets the unit's look key to 1; leaving with the navigation button sets
            // it back to 0.
            app.waitFor("the adapter showing itself", 10000, () -> "1".equals(living.get("look")));
            app.find(R.id.action_navigation).performClick();
            app.waitFor("the adapter quiet again", 10000, () -> "0".equals(living.get("look")));
        } finally {
            // Puts the LED back on even when a wait times out.
            living.set("led", "1");
        }
    }

    @Test
    public void theTimeZoneScreenSetsDaylightSavingAndTheZonePickerTheZone() throws Exception {
        StandIns.session();
        AdapterStub.Unit living = StandIns.adapter.unit(0);
        living.set("dst", "1");
        try {
            App app = App.startHome();
            living.set("zone", "57");
            open(app, "Living room");
            app.find(R.id.accountRow).performClick();
            // The 1 s idle lets the time screen read the unit before the switch is checked.
            app.idle(1000);
            assertTrue(((android.widget.Checkable) app.find(R.id.dstSwitch)).isChecked());
            assertEquals("opening sends nothing", "57", living.get("zone"));

            app.find(R.id.dstSwitch).performClick();
            // The switch started checked because dst was 1, so one tap sends 0.
            app.waitFor("daylight saving off", 10000, () -> "0".equals(living.get("dst")));

            app.find(R.id.timeZoneRow).performClick();
            app.idle(100);
            ListView zones = (ListView) app.find(R.id.zone_list);
            ZoneAdapter adapter = (ZoneAdapter) zones.getAdapter();
            // Tokyo's row is found by name so the test does not depend on the list's order.
            int tokyo = 0;
            while (!adapter.getItem(tokyo).name.equals("Tokyo")) {
                tokyo++;
            }
            // Clicks with a null view, passing the index as both position and id.
            zones.performItemClick(null, tokyo, tokyo);
            // Copied into an effectively final variable for the lambda.
            int row = tokyo;
            // The zone key must change from 57 to 361 and the row must be marked selected.
            app.waitFor("the zone set and marked", 10000, () -> "361".equals(living.get("zone")) && adapter.getItem(row).selected);
            // Picking a zone leaves daylight saving at the 0 sent before.
            assertEquals("0", living.get("dst"));
            app.find(R.id.action_navigation).performClick();
            app.waitFor("the zone on the time screen", 10000, () -> "Tokyo".equals(text(app, R.id.timezoneTime)));
        } finally {
            // Both keys go back to 0 whatever the test reached.
            living.set("dst", "0");
            living.set("zone", "0");
        }
    }

    @Test
    public void theSpinnerOfADaylightSavingChangeTheUnitDoesNotAnswerStops() throws Exception {
        StandIns.session();
        AdapterStub.Unit living = StandIns.adapter.unit(0);
        living.set("dst", "0");
        try {
            App app = App.startHome();
            open(app, "Living room");
            app.find(R.id.accountRow).performClick();
            app.idle(1000);
            // The spinner view is taken before the tap so its state can be read after the failure.
            View spinner = app.find(R.id.actionbar_progress);

            // With answering off, the daylight saving set gets no reply.
            living.setAnswering(false);
            // Cleared so a dialog from an earlier step can't satisfy the wait.
            ShadowAlertDialog.reset();
            app.find(R.id.dstSwitch).performClick();
            app.waitFor("the network dialog", 30000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && app.activity.getString(R.string.common_goto_login_failed).equals(
                            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
            // After the failure dialog the action-bar spinner must be gone.
            assertEquals(View.GONE, spinner.getVisibility());
        } finally {
            // Answering is turned back on first, so later tests reach the unit.
            living.setAnswering(true);
            living.set("dst", "0");
        }
    }

    @Test
    public void remoteAccessIsSwitchedOnWithANewAccountAndOffAgain() throws Exception {
        StandIns.session();
        AdapterStub.Unit living = StandIns.adapter.unit(0);
        try {
            App app = App.startHome();
            open(app, "Living room");
            app.find(R.id.clockRow).performClick();
            app.idle(100);
            app.find(R.id.out_of_home_setting_switch).performClick();
            app.idle(100);
            if (ShadowAlertDialog.getLatestAlertDialog() != null) {
                // an account of the home is known: not that one, a new one
                button(app, DialogInterface.BUTTON_NEGATIVE);
            }
            ((EditText) app.find(R.id.idEntryTextField)).setText("home2");
            // The id screen's OK is the action view of its menu item.
            shadowOf(app.activity).getOptionsMenu().findItem(R.id.idEntryMenuOk).getActionView().performClick();
            app.idle(100);
            ((EditText) app.find(R.id.edit_password)).setText("Abcdefg1");
            ((EditText) app.find(R.id.edit_confirm_password)).setText("Abcdefg2");
            // Passwords differing only in the last character (1 and 2) keep save disabled and show
            // the mismatch warning.
            View save = shadowOf(app.activity).getOptionsMenu().findItem(R.id.item_regist).getActionView();
            assertFalse(save.isEnabled());
            assertEquals(app.activity.getString(R.string.warnPasswordsDoNotMatch), text(app, R.id.text_status));
            ((EditText) app.find(R.id.edit_confirm_password)).setText("Abcdefg1");
            save.performClick();
            app.waitFor("remote access on", 20000, () -> app.find(R.id.out_of_home_user_id) != null
                    && "home2".equals(text(app, R.id.out_of_home_user_id)));
            // Switching on stores method "polling" and the new id on the unit.
            assertEquals("polling", living.get("method"));
            assertEquals("home2", living.get("id"));
            assertTrue(app.find(R.id.out_of_home_user_id).isShown() && app.find(R.id.button_change_password).isShown());

            app.find(R.id.button_change_password).performClick();
            app.idle(100);
            ((EditText) app.find(R.id.edit_current_password)).setText("Abcdefg1");
            ((EditText) app.find(R.id.edit_new_password)).setText("Bcdefgh2");
            ((EditText) app.find(R.id.edit_confirm_password)).setText("Bcdefgh2");
            shadowOf(app.activity).getOptionsMenu().findItem(R.id.item_regist).getActionView().performClick();
            // After the password change the app returns to the screen with the remote access
            // switch.
            app.waitFor("the remote access screen again", 20000, () -> app.find(R.id.out_of_home_setting_switch) != null);

            app.find(R.id.out_of_home_setting_switch).performClick();
            // Switching off puts method back to "home only" and shows lay_settings again.
            app.waitFor("remote access off", 20000, () -> "home only".equals(living.get("method"))
                    && app.find(R.id.lay_settings).getVisibility() == View.VISIBLE);
        } finally {
            // Clears the remote access keys even if a wait failed midway.
            living.set("method", "home only");
            living.set("id", "");
            living.set("pw", "");
            living.set("port", "");
        }
    }

    @Test
    public void aSecureAdapterTakesItsKeyAndEachResetSendsTheKindItNames() throws Exception {
        StandIns.session();
        AdapterStub.Unit bedroom = StandIns.adapter.unit(1);
        // Bedroom's cloud keys are saved first, since the reset of everything clears them.
        String[] cloud = {bedroom.get("id"), bedroom.get("pw"), bedroom.get("port"), bedroom.get("method")};
        // With en_secure 1 the unit asks for its key before its card can be used.
        bedroom.set("en_secure", "1");
        try {
            App app = App.startHome();
            // Tapping a secure unit's card leads to the key entry screen.
            panel("Bedroom").panel.findViewById(R.id.touch_area).performClick();
            app.idle(100);
            EditText key = (EditText) app.find(R.id.edit_passwd);
            View ok = shadowOf(app.activity).getOptionsMenu().findItem(R.id.right_menu_item).getActionView();
            // Text with the yen sign (U+00A5) leaves the field empty.
            key.setText("key\u00a5key\u00a5");
            assertEquals("the yen sign is refused", "", key.getText().toString());
            key.setText("short");
            assertFalse(ok.isEnabled());
            // A key of acceptable form that the unit refuses, bringing up the error dialog.
            key.setText("wrong.key-3");
            ok.performClick();
            app.waitFor("the key refused", 10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertEquals(app.activity.getString(R.string.error_connect_wifi_password_message_v2),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
            button(app, DialogInterface.BUTTON_POSITIVE);
            // The field is emptied after the refusal is acknowledged.
            assertEquals("", key.getText().toString());
            key.setText(bedroom.get("reg_key"));
            ok.performClick();
            // The key screen must be gone and the card no longer unavailable.
            app.waitFor("the card usable", 20000, () -> app.find(R.id.edit_passwd) == null && !panel("Bedroom").unavailable);

            // Each reset first alters one key, then the unit must hold its earlier value again,
            // e.g. stemp 20.0 back to 26.0.
            reset(app, R.id.reset_unit_all_texts, R.string.dialog_RESET_UNIT_ALL_message, () -> bedroom.set("stemp", "20.0"));
            assertEquals("unit settings restored", "26.0", bedroom.get("stemp"));
            reset(app, R.id.reset_wireless_texts, R.string.dialog_RESET_WIRELESS_message, () -> bedroom.set("ssid", "Elsewhere"));
            assertEquals("wireless settings restored", "HomeNet", bedroom.get("ssid"));
            reset(app, R.id.reset_all_texts, R.string.dialog_RESET_DEV_ALL_message, () -> bedroom.set("name", "Den"));
            assertEquals("everything restored", "Bedroom", bedroom.get("name"));
            // Resetting everything also clears en_secure.
            assertEquals("0", bedroom.get("en_secure"));
            app.waitFor("the device info again", 10000, () -> app.find(R.id.resetRow) != null);
        } finally {
            bedroom.set("en_secure", "0");
            // the demo account's registration of this unit, which the reset of everything clears
            bedroom.set("id", cloud[0]);
            bedroom.set("pw", cloud[1]);
            bedroom.set("port", cloud[2]);
            bedroom.set("method", cloud[3]);
        }
    }

    @Test
    public void theFirmwareIsUploadedToAUnitThatNeedsIt() throws Exception {
        StandIns.session();
        AdapterStub.Unit study = StandIns.adapter.unit(2);
        // An empty program, so after the upload its length must equal the file's.
        study.program = new byte[0];
        try {
            App app = App.startHome();
            panel("Study").panel.findViewById(R.id.touch_area).performClick();
            app.idle(100);
            // Both labels show Ver.3.4.3, the firmware held in FIRMWARE.
            assertEquals("Ver.3.4.3", text(app, R.id.current_version));
            assertEquals("Ver.3.4.3", text(app, R.id.firmwareVersion));
            app.find(R.id.firmwareUpdateButton).performClick();
            // The upload may take up to 60 s; the OK button appears when it ends.
            app.waitFor("the update done", 60000, () -> app.find(R.id.okButton) != null);
            byte[] firmware = Files.readAllBytes(Paths.get(FIRMWARE));
            assertEquals(firmware.length, study.program.length);
            // Checks length and the middle byte, e.g. for a 1000-byte file the byte at index 500.
            assertEquals(firmware[firmware.length / 2], study.program[firmware.length / 2]);
            app.find(R.id.okButton).performClick();
            // OK closes the activity.
            assertTrue(app.activity.isFinishing());
        } finally {
            study.program = new byte[0];
        }
    }

    /** From the home list: the unit's card, its control screen, its settings button. */
    static void open(App app, String unit) {
        panel(unit).panel.findViewById(R.id.touch_area).performClick();
        // Waits for the control screen's settings button before tapping it.
        app.waitFor("the control screen", 20000, () -> app.find(R.id.settings_button) != null);
        app.find(R.id.settings_button).performClick();
        app.waitFor("the device info", 10000, () -> app.find(R.id.deviceName) != null);
    }

    /** Changes the unit, then resets it from its device info with the row, confirming the text. */
    static void reset(App app, int row, int message, Runnable change) {
        change.run();
        // A reset may leave the device info; then the home list is awaited and Bedroom is opened
        // again, so this helper only fits the Bedroom test.
        if (app.find(R.id.resetRow) == null) {
            app.waitFor("the home list", 10000, () -> app.find(R.id.touch_area) != null);
            open(app, "Bedroom");
        }
        app.find(R.id.resetRow).performClick();
        app.idle(100);
        app.find(row).performClick();
        // The confirmation must carry the message named for this row.
        assertEquals(app.activity.getString(message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        button(app, DialogInterface.BUTTON_POSITIVE);
        // The wait ends when the reset screen's rows are gone.
        app.waitFor("the reset screen left", 10000, () -> app.find(R.id.reset_all_texts) == null);
    }

    static String text(App app, int id) {
        return ((TextView) app.find(id)).getText().toString();
    }
}
