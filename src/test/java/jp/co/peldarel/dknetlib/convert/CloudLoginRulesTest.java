/*
 * Checks three rules behind the cloud login. SettingsManager stores saved logins in the "wwapp"
 * preferences with no plain user name or password, and a second manager reads them back newest
 * first, along with the temperature unit and the terms flag. DeviceSession.setLoginInfo keeps at
 * most ten accounts, newest first and one per name. A Connection from TokenParser is due for
 * refresh only in its last minute, and not once its slot is cleared or when it has no lifetime.
 */
package jp.co.peldarel.dknetlib.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.peldarel.dknetlib.StandIns;
import jp.co.peldarel.dknetlib.core.DateUtil;
import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.impl.TemperatureCodec;
import jp.co.peldarel.dknetlib.info.model.Crypto;

/** The rules the cloud login rests on: saved logins, the login history, the token's lifetime. */
@RunWith(RobolectricTestRunner.class)
public class CloudLoginRulesTest {
    @Test
    public void savedLoginsAreStoredEncryptedAndReadBackInOrder() {
        Application app = RuntimeEnvironment.getApplication();
        // Crypto.init runs before any SettingsManager is built, so both the save and the load
        // below use the same set-up crypto for this application.
        Crypto.init(app);
        SettingsManager saved = new SettingsManager(app);
        // Added oldest first. The reads below expect the later addition at index 0 and the earlier
        // one at index 1.
        saved.addHistory(slot("olderUser", "olderPassw0rd", false, true));
        saved.addHistory(slot("newerUser", "newerPassw0rd", true, true));
        saved.tempUnit = TemperatureCodec.UNIT_FAHRENHEIT;
        saved.termsOfUse = true;
        saved.saveHistory();

        // Every stored value must lack both "User" and "Passw0rd", text that each saved name and
        // password contains, so any plain copy fails the test. Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences preferences = app.getSharedPreferences("wwapp", 0);
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            assertFalse(entry.toString(), String.valueOf(entry.getValue()).contains("User"));
            assertFalse(entry.toString(), String.valueOf(entry.getValue()).contains("Passw0rd"));
        }

        // A fresh manager holds only what loadEncryptedHistory recovers from the preferences, not
        // the first manager's memory.
        SettingsManager read = new SettingsManager(app);
        read.loadEncryptedHistory();
        assertEquals(2, read.history.slots.size());
        DeviceSlot newest = read.getLatestHistory();
        assertEquals("newerUser", newest.name);
        assertEquals("newerPassw0rd", newest.host);
        assertTrue(newest.enabled && newest.connected);
        assertEquals("olderUser", read.history.getSlot(1).name);
        assertFalse(read.history.getSlot(1).enabled);
        assertEquals(TemperatureCodec.UNIT_FAHRENHEIT, read.tempUnit);
        assertTrue(read.termsOfUse);
    }

    @Test
    public void theLoginHistoryKeepsTheTenLatestAccountsNewestFirst() throws Exception {
        DeviceSession session = StandIns.session();
        // The session is shared with other tests, so its history is copied here and put back in
        // the finally block.
        List<DeviceSlot> before = new ArrayList<>(session.loginStore.history.slots);
        session.loginStore.history.slots.clear();
        try {
            // Eleven accounts, user0 to user10, go one past the cap of ten, so user0 drops out.
            // Re-adding user5 then moves it to the front with its new password, leaving user10
            // second and no second user5.
            for (int i = 0; i < 11; i++) {
                session.setLoginInfo("user" + i, "Passw0rd" + i, false, false, null);
            }
            session.setLoginInfo("user5", "newPassw0rd", true, true, null);
            List<DeviceSlot> slots = session.loginStore.history.slots;
            assertEquals(10, slots.size());
            assertEquals("user5", slots.get(0).name);
            assertEquals("newPassw0rd", session.getLoginInfo().host);
            assertEquals("user10", slots.get(1).name);
            assertEquals(-1, session.loginStore.indexOfHistory("user0"));
            assertEquals(1, slots.stream().filter(slot -> slot.name.equals("user5")).count());
        } finally {
            session.loginStore.history.slots.clear();
            session.loginStore.history.slots.addAll(before);
        }
    }

    @Test
    public void aTokenIsRefreshedInItsLastMinuteOnly() {
        HashMap<String, String> reply = new HashMap<>();
        reply.put("access_token", "access");
        reply.put("expires_in", "3600");
        reply.put("refresh_token", "refresh");
        Connection token = TokenParser.parseToken(reply);
        assertEquals("access", token.address.value);
        assertEquals("refresh", token.token.value);
        assertFalse(token.isExpiringSoon());

        // Per the messages, expiry is where the 3600 s lifetime counts from: 3600 − 3535 = 65 s
        // left, over the minute; 3600 − 3545 = 55 s, under it; 3600 − 7200 is an hour past.
        token.expiry = DateUtil.add(DateUtil.now(), -3535);
        assertFalse("65 s left", token.isExpiringSoon());
        token.expiry = DateUtil.add(DateUtil.now(), -3545);
        assertTrue("55 s left", token.isExpiringSoon());
        token.expiry = DateUtil.add(DateUtil.now(), -7200);
        assertTrue("expired", token.isExpiringSoon());

        DeviceSlot slot = slot("user", "Passw0rd", false, false);
        slot.connection = token;
        // Clearing the slot that holds the token stops it being reported as due, even though its
        // hour has run out.
        slot.clearConnection();
        assertFalse("a logged-out token is not refreshed", token.isExpiringSoon());
        reply.put("expires_in", "soon");
        assertFalse("no lifetime, no refresh", TokenParser.parseToken(reply).isExpiringSoon());
    }

    /**
     * The password goes in host, auto-login in enabled and save-password in connected, the fields
     * the assertions above read.
     */
    private static DeviceSlot slot(String name, String password, boolean auto, boolean savePassword) {
        DeviceSlot slot = new DeviceSlot();
        slot.name = name;
        slot.host = password;
        slot.enabled = auto;
        slot.connected = savePassword;
        return slot;
    }
}
