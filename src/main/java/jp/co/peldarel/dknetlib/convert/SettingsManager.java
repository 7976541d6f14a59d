/*
 * Holds an in-memory DeviceSlotList of saved logins and two preferences, and mirrors them to
 * Android SharedPreferences. saveHistory writes them, and loadHistory or loadEncryptedHistory read
 * them, each adding every slot it finds through addHistory without clearing history first. Every
 * persistence method returns without doing anything when Crypto.getInstance returns null.
 */
package jp.co.peldarel.dknetlib.convert;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Locale;

import jp.co.peldarel.dknetlib.info.model.Crypto;

/**
 * Keeps login history and app preferences in the "wwapp" shared preferences file. Names and
 * secrets go through Crypto.
 */
public final class SettingsManager {
    private HashMap<String, String> cache;
    /**
     * Slot order here decides the stored index keys: saveHistory writes slot i under index i, and
     * getLatestHistory reads slot 0.
     */
    public DeviceSlotList history;
    public boolean loaded = false;

    public boolean termsOfUse = false;
    public int tempUnit = jp.co.peldarel.dknetlib.info.impl.TemperatureCodec.UNIT_CELSIUS;
    public Context context;

    public SettingsManager(Context context) {
        this.cache = new HashMap<>();
        this.history = new DeviceSlotList();
        this.context = context;
    }

    public final int indexOfHistory(String username) {
        return history.indexOfName(username);
    }

    /**
     * Writes every slot, highest index first, under zero-padded keys. For example, slot 3 becomes
     * "key_id_history_03_encrypted". Nothing is written when Crypto.getInstance returns null.
     */
    public final void saveHistory() {
        Crypto encryptor = Crypto.getInstance();
        if (encryptor == null) {
            return;
        }

        String storeName = "wwapp";
        // Mode 0 is Context.MODE_PRIVATE, and the same file name is used by every method here.
        SharedPreferences store = context.getSharedPreferences(storeName, 0);
        SharedPreferences.Editor editor = store.edit();

        int size = history.slots.size();
        // Removes the encrypted name keys from the current size up to index 9, so a shorter list
        // leaves no old name at those indexes. For example, with 3 slots, keys 03 through 09 are
        // removed. Only the name keys are removed; the per-user keys stay.
        for (int stale = size; stale < 10; stale++) {
            editor.remove(String.format(Locale.getDefault(), "%s%02d%s", "key_id_history_", stale, "_encrypted"));
        }
        while (size > 0) {
            String username = history.getSlot(size - 1).name;
            String keyName = "key_id_history_";

            // Slots at index 10 or more are written as key 10, 11 and so on, but both load methods
            // read only indexes 00 through 09.
            String key = String.format(Locale.getDefault(), "%s%02d%s", keyName, (size - 1), "_encrypted");
            // Each slot writes four entries: the encrypted name under its index key, then the
            // encrypted host, the enabled flag and the connected flag under keys built from the
            // plain username. Two slots with the same name therefore share those three entries,
            // and the one written later, the lower index, wins.
            editor.putString(key, encryptor.encrypt(username));
            editor.putString(username + "_password_encrypted", encryptor.encrypt(history.getSlot(size - 1).host));
            editor.putBoolean(username + "_auto", history.getSlot(size - 1).enabled);
            editor.putBoolean(username + "_checkbox", history.getSlot(size - 1).connected);
            size--;
        }
        editor.putBoolean("isTermsOfUse", termsOfUse);
        // Stored as a boolean. True reads back as UNIT_CELSIUS, and false reads back as UNIT_FAHRENHEIT.
        editor.putBoolean("TempUnit", tempUnit == jp.co.peldarel.dknetlib.info.impl.TemperatureCodec.UNIT_CELSIUS);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // no success result is returned here.
        editor.apply();
    }

    public final void addHistory(DeviceSlot slot) {
        history.addSlot(slot);
    }

    /**
     * Reads the layout without the _encrypted suffix: name keys such as key_id_history_00 and the
     * host under username + "_password".
     */
    public final void loadHistory() {
        Crypto encryptor = Crypto.getInstance();
        if (encryptor == null) {
            return;
        }

        String keyName = "key_id_history_";
        String storeName = "wwapp";
        SharedPreferences store = context.getSharedPreferences(storeName, 0);

        // Walks indexes 9 down to 0, so the entry stored at 09 is added first and 00 last. The
        // final order depends on how DeviceSlotList.addSlot places new slots.
        int identifier = 10;
        while (identifier > 0) {
            DeviceSlot slot = new DeviceSlot();
            // A missing key yields "", which is passed to decrypt as is.
            String username = encryptor.decrypt(store.getString(String.format(Locale.getDefault(), "%s%02d", keyName, (identifier - 1)), ""));
            slot.name = username;
            slot.host = encryptor.decrypt(store.getString(username + "_password", ""));
            slot.enabled = store.getBoolean(username + "_auto", false);
            slot.connected = store.getBoolean(username + "_checkbox", false);

            // A slot is kept only when both its decrypted name and host are non-empty. decrypt
            // must not return null here, or equals throws NullPointerException.
            if (!slot.name.equals("") && !slot.host.equals("")) {
                addHistory(slot);
            }
            identifier--;
        }
        termsOfUse = store.getBoolean("isTermsOfUse", false);
        // When no TempUnit entry exists, the default comes from comparing the level for region
        // code "th" with UNIT_CELSIUS.
        boolean defaultValue = jp.co.peldarel.dknetlib.info.impl.TemperatureCodec.levelForRegion(Region.fromCode("th")) == jp.co.peldarel.dknetlib.info.impl.TemperatureCodec.UNIT_CELSIUS;
        tempUnit = store.getBoolean("TempUnit", defaultValue) ? jp.co.peldarel.dknetlib.info.impl.TemperatureCodec.UNIT_CELSIUS : jp.co.peldarel.dknetlib.info.impl.TemperatureCodec.UNIT_FAHRENHEIT;
    }

    /**
     * Does the same walk as loadHistory, but over the layout saveHistory writes: name keys ending
     * in _encrypted and the host under username + "_password_encrypted". termsOfUse and TempUnit
     * are read the same way.
     */
    public final void loadEncryptedHistory() {
        Crypto encryptor = Crypto.getInstance();
        if (encryptor == null) {
            return;
        }

        String keyName = "key_id_history_";
        String storeName = "wwapp";
        SharedPreferences store = context.getSharedPreferences(storeName, 0);

        int identifier = 10;
        while (identifier > 0) {
            DeviceSlot slot = new DeviceSlot();
            String username = encryptor.decrypt(store.getString(String.format(Locale.getDefault(), "%s%02d%s",
                    keyName, (identifier - 1), "_encrypted"), ""));

            slot.name = username;
            slot.host = encryptor.decrypt(store.getString(username + "_password_encrypted", ""));
            slot.enabled = store.getBoolean(username + "_auto", false);
            slot.connected = store.getBoolean(username + "_checkbox", false);

            if (!slot.name.equals("") && !slot.host.equals("")) {
                addHistory(slot);
            }
            identifier--;
        }
        termsOfUse = store.getBoolean("isTermsOfUse", false);
        boolean defaultValue = jp.co.peldarel.dknetlib.info.impl.TemperatureCodec.levelForRegion(Region.fromCode("th")) == jp.co.peldarel.dknetlib.info.impl.TemperatureCodec.UNIT_CELSIUS;
        tempUnit = store.getBoolean("TempUnit", defaultValue) ? jp.co.peldarel.dknetlib.info.impl.TemperatureCodec.UNIT_CELSIUS : jp.co.peldarel.dknetlib.info.impl.TemperatureCodec.UNIT_FAHRENHEIT;
    }

    /**
     * Removes the entries of the layout without the _encrypted suffix: the index key and username
     * + "_password". The in-memory history, the _encrypted keys and the _auto and _checkbox flags
     * are left as they are.
     */
    public final void clearHistory() {
        Crypto encryptor = Crypto.getInstance();
        if (encryptor == null) {
            return;
        }

        String keyName = "key_id_history_";
        String storeName = "wwapp";
        SharedPreferences store = context.getSharedPreferences(storeName, 0);
        SharedPreferences.Editor editor = store.edit();

        int identifier = 0;
        // The loop is bounded by the in-memory slot count, so with an empty history nothing is
        // removed, even if stored entries exist.
        while (identifier < history.slots.size()) {
            String username = encryptor.decrypt(store.getString(String.format(Locale.getDefault(), "%s%02d",
                    keyName, identifier), ""));
            // When a name decrypts to empty, that index is skipped and its key is kept.
            if (!username.isEmpty()) {
                editor.remove(String.format(Locale.getDefault(), "%s%02d", keyName, identifier));
                editor.remove(username + "_password");
            }
            identifier++;
        }
        editor.apply();
    }

    /**
     * Returns slot 0; the result on an empty history depends on DeviceSlotList.getSlot.
     */
    public final DeviceSlot getLatestHistory() {
        return history.getSlot(0);
    }
}
