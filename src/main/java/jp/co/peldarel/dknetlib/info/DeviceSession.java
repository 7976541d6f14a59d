/*
 * Process-wide session, created once: it loads preferences, the encrypted install UUID, the login
 * history and the time-zone table for the stored region. It also builds the static request
 * dispatcher, listener registry, info reader and connection manager, and links them all to one
 * registry. Login answers come from loginStore's history unless the DemoMode override is enabled,
 * in which case its single demo account stands in. requiresUpgrade reads the cached DKBasicInfo
 * values and compares their versions with fixed minimums per module type. getInstance(Context)
 * must run before the no-argument getInstance or the static getters, because the constructor is
 * what assigns them.
 */
package jp.co.peldarel.dknetlib.info;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import jp.co.peldarel.dknetlib.ConnectionManager;
import jp.co.peldarel.dknetlib.MapUtils;
import jp.co.peldarel.dknetlib.info.impl.BaseResult;
import jp.co.peldarel.dknetlib.info.impl.Brand;
import jp.co.peldarel.dknetlib.info.model.Crypto;
import jp.co.peldarel.dknetlib.info.impl.FixedMessage;
import jp.co.peldarel.dknetlib.info.impl.MessageType;
import jp.co.peldarel.dknetlib.info.impl.RegionUtil;
import jp.co.peldarel.dknetlib.info.impl.TemperatureCodec;
import jp.co.peldarel.dknetlib.convert.Connection;
import jp.co.peldarel.dknetlib.convert.DemoMode;
import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.dknetlib.convert.DeviceSlot;
import jp.co.peldarel.dknetlib.convert.Region;
import jp.co.peldarel.dknetlib.convert.ServerConfig;
import jp.co.peldarel.dknetlib.convert.ServerNode;
import jp.co.peldarel.dknetlib.convert.SettingsManager;
import jp.co.peldarel.dknetlib.filter.DeviceTypeFilter;

public final class DeviceSession {
    /**
     * Guards the assignment of the shared static collaborators in the constructor.
     */
    private static final Object lock = new Object();
    /**
     * The constructor is private and called only from getInstance(Context) while this is null, so
     * one session is built.
     */
    private static DeviceSession instance = null;
    /**
     * The static collaborators are assigned in the constructor, which runs once. Until then the
     * getters return whatever these hold.
     */
    public static ListenerRegistry listenerRegistry;
    private static ConnectionManager dispatcher;
    public static RequestDispatcher transport;
    private static InfoReader eventBus;
    public Context context;
    public SharedPreferences preferences;
    public SettingsManager loginStore;
    public DemoMode loginOverride;
    public TimeZoneTable timeZones;
    public Region region;
    public String uuid;
    public boolean active = true;
    public int state = -9;
    // Setup wizard path chosen in ModeSelectFragment: 2 simple setup, 3 operation setup.
    public int setupMode;

    private DeviceSession(Context context2) {
        context = context2;
        // Private-mode preferences file; it holds the stored region and the encrypted UUID.
        preferences = this.context.getSharedPreferences("wwapp", 0);
        // Crypto must be initialised here, before Crypto.getInstance is used below to decrypt the
        // UUID.
        Crypto.init(context2);
        loginStore = new SettingsManager(this.context);
        loginOverride = new DemoMode();
        // Falls back to the "th" region when none is stored. The region sizes the time-zone table
        // and picks the server config and type filter.
        region = Region.fromCode(preferences.getString("region", "th"));
        timeZones = new TimeZoneTable(this.context, region);
        Crypto instance2 = Crypto.getInstance();
        String encString = preferences.getString("uuid", "");
        // The stored value is decrypted and then checked against the 8-4-4-4-12 alphanumeric
        // layout of a UUID.
        uuid = instance2.decrypt(encString);
        Matcher uuidMatcher = Pattern.compile("^[0-9a-zA-Z]{8}-[0-9a-zA-Z]{4}-[0-9a-zA-Z]{4}-[0-9a-zA-Z]{4}-[0-9a-zA-Z]{12}$").matcher(uuid);
        // An empty or malformed value is replaced with a fresh random UUID and written back
        // encrypted, so later launches reuse it.
        if (uuid.equals("") || !uuidMatcher.find()) {
            getClass().getName();
            regenerateUuid();
            saveUuid();
        }
        // The encrypted history is tried first. The plain history is loaded only when that leaves
        // no slots.
        loginStore.loadEncryptedHistory();
        SettingsManager settingsManager = loginStore;
        if (settingsManager.history.slots.isEmpty()) {
            loginStore.loadHistory();
        }
        DeviceTypeFilter typeFilter2 = new DeviceTypeFilter(region);
        ServerConfig apiConfig = new ServerConfig(region);
        ServerNode endpoint = new ServerNode(apiConfig, Brand.Peldarel);
        // All four collaborators get the same ListenerRegistry instance, so results cached through
        // the dispatcher are the ones the reader and connection manager look up. RegionUtil
        // receives the same region as the table.
        synchronized (lock) {
            transport = new RequestDispatcher(this.context, endpoint);
            listenerRegistry = new ListenerRegistry();
            eventBus = new InfoReader();
            dispatcher = new ConnectionManager(typeFilter2, endpoint);
            RequestDispatcher.setCallback(listenerRegistry);
            eventBus.setSource(listenerRegistry);
            ConnectionManager.sharedHandler = listenerRegistry;
            RegionUtil.setRegion(region);
        }
    }

    /**
     * The first call builds the session with this context. Later calls ignore the context and
     * return the existing instance.
     */
    public static synchronized DeviceSession getInstance(Context context2) {
        DeviceSession wifiManager;
        synchronized (DeviceSession.class) {
            if (instance == null) {
                instance = new DeviceSession(context2);
                wifiManager = instance;
            } else {
                wifiManager = instance;
            }
        }
        return wifiManager;
    }

    /**
     * Returns null until getInstance(Context) has run.
     */
    public static synchronized DeviceSession getInstance() {
        DeviceSession wifiManager;
        synchronized (DeviceSession.class) {
            wifiManager = instance;
        }
        return wifiManager;
    }

    public static ConnectionManager getDispatcher() {
        return dispatcher;
    }

    public static InfoReader getEventBus() {
        return eventBus;
    }

    public static RequestDispatcher getTransport() {
        return transport;
    }

    public static ListenerRegistry getListenerRegistry() {
        return listenerRegistry;
    }

    /**
     * Stored in tempUnit; isCelsius and isFahrenheit compare this value against TemperatureCodec
     * levels.
     */
    public final void setTempUnit(final int unit) {
        loginStore.tempUnit = unit;
    }

    /**
     * Records a login as the newest history slot, or as the demo account while the override is on.
     * If both name and address are null it returns without changing anything. Slots whose name
     * equals deviceName are removed in the loop first, even in demo mode; a null deviceName
     * matches no slot.
     */
    public final void setLoginInfo(String deviceName, String deviceAddress, boolean z, boolean z2, Connection connection) {
        if (deviceName == null && deviceAddress == null) {
            getClass().getSimpleName();
            return;
        }
        ArrayList<DeviceSlot> deviceList = loginStore.history.slots;
        DeviceSlot deviceInfo = new DeviceSlot();
        deviceInfo.name = deviceName;
        deviceInfo.host = deviceAddress;
        deviceInfo.enabled = z;
        deviceInfo.connected = z2;
        deviceInfo.connection = connection;
        for (int i = 0; i < deviceList.size(); i++) {
            if (deviceList.get(i).name != null && deviceList.get(i).name.equals(deviceName)) {
                loginStore.history.slots.remove(i);
            }
        }
        // In demo mode the new slot only replaces demoAccount, and the real history is not added
        // to.
        if (loginOverride.enabled) {
            loginOverride.demoAccount = deviceInfo;
        } else {
            // Keep at most ten entries in the login history
            if (loginStore.history.slots.size() > 9) {
                // With ten slots, the one at index 9 is dropped, so after addHistory there are ten
                // again.
                loginStore.history.slots.remove(9);
            }
            SettingsManager settingsManager2 = loginStore;

            settingsManager2.addHistory(deviceInfo);
        }
        getClass().getSimpleName();
        new StringBuilder("Set LoginInfo : ").append(deviceInfo.name);
        getClass().getSimpleName();
        new StringBuilder("Set LoginInfo : ").append(loginStore.history.slots.size());
    }

    /**
     * Switching demo mode also empties dispatcher.accounts, as resetSession does, so units found
     * under the other login are not kept.
     */
    public final void setLoginOverride(boolean isEnabled) {
        loginOverride.setDemoEnabled(isEnabled);
        dispatcher.accounts.clear();
    }

    /**
     * Encrypts the in-memory uuid and stores it under "uuid". apply() writes to disk
     * asynchronously.
     */
    public final void saveUuid() {
        Crypto cryptoUtil = Crypto.getInstance();
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString("uuid", cryptoUtil.encrypt(uuid));

        edit.apply();
    }

    /**
     * Returns true when a DeviceNode's firmware version in its cached DKBasicInfo values is below
     * the minimum for its module type. It returns false when "ver" is missing or empty, when
     * baseResult is not a DeviceNode, and for module types with no case. A DKBasicInfo result must
     * already be cached under the device's key, since the lookup result is used without a null
     * check.
     */
    public final boolean requiresUpgrade(BaseResult baseResult) {
        HashMap<String, String> mapValues = listenerRegistry.findListener(baseResult, MessageType.DKBasicInfo).getValues();
        if (MapUtils.hasNonEmptyValue(mapValues, "ver") && (baseResult instanceof DeviceNode)) {
            DeviceNode deviceInstance = (DeviceNode) baseResult;
            String appVer = mapValues.get("ver");
            switch (deviceInstance.config.moduleType) {
                case GainSpan:
                    // GainSpan needs both "ver" and "pv". Both are compared with "0_0_1" as plain
                    // strings, so "0_0_0" is older but "0_1_0" is not.
                    if (!MapUtils.hasNonEmptyValue(mapValues, "pv")) {
                        return false;
                    }
                    if (appVer.compareTo("0_0_1") < 0 || mapValues.get("pv").compareTo("0_0_1") < 0) {
                        return true;
                    }
                    break;
                case MarvellWireless:
                    return isMarvellOutdated(appVer);
                case STMicroWirelss:
                    // Stays -1 when looking up the DKNetFixed result hits a null.
                    int remoteCRC = -1;
                    try {
                        remoteCRC = ((FixedMessage) listenerRegistry.findListener(baseResult, MessageType.DKNetFixed)).checksum;
                    } catch (NullPointerException unused) {
                        getClass().getSimpleName();
                    }
                    // The reference checksum comes from the bundled 3_4_3 asset and must parse as
                    // an int.
                    int localCRC = Integer.parseInt(ConnectionManager.getAssetChecksumShort(context, "STMicroWireless/3_4_3"));
                    // Versions are compared part by part as numbers, so "3_10_0" counts as above
                    // "3_4_3". Exactly 3_4_3 is outdated only with an invalid result and
                    // a checksum differing from the bundled asset's.
                    if (isOlderThan(appVer, "3_4_3") || !(appVer.compareTo("3_4_3") != 0 || baseResult.isValid() || remoteCRC == localCRC)) {
                        // Example: "3_4_2" is outdated whatever the checksum, while "3_4_3" with a
                        // valid result is current.
                        return true;
                    }
                    return false;
                case STMicroWired:
                    // STMicroWired uses the same numeric comparison without the checksum test.
                    if (isOlderThan(appVer, "3_4_3")) {
                        return true;
                    }
                    break;
                case RealtekWireless:
                    return isRealtekOutdated(appVer);
            }
        }
        return false;
    }

    // Compares underscore-separated versions part by part as numbers
    private boolean isOlderThan(String modVer, String target) {
        // The -1 limit keeps trailing empty parts, so "3_4_" splits into three parts and the empty
        // third part sends control to the string fallback.
        String[] model = modVer.split("_", -1);
        String[] base = target.split("_", -1);
        try {
            for (int i = 0; i < model.length && i < base.length; i++) {
                int val = Integer.parseInt(model[i]);
                int valF = Integer.parseInt(base[i]);
                if (val != valF) {
                    return val < valF;
                }
            }
            // With all shared parts equal, the shorter version is older, so "3_4" is older than
            // "3_4_3".
            return model.length < base.length;
        } catch (NumberFormatException unused) {
            // A non-numeric part falls back to plain string order. "3_4_3a" against "3_4_3" fails
            // to parse at the third part, and the string comparison finds it not older.
            return modVer.compareTo(target) < 0;
        }
    }

    // Compares an underscore-separated version against 1_13_7
    private boolean isMarvellOutdated(String modVer) {
        // A null or empty version counts as current.
        if (modVer == null || modVer.isEmpty()) {
            return false;
        }
        String[] model = modVer.split("_", -1);
        String[] target = "1_13_7".split("_", -1);
        // A version with punctuation inside any part, such as "1.13_7", counts as current.
        if (hasPunctuation(model)) {
            return false;
        }
        // Fewer than three parts counts as outdated, so "1_13" returns true.
        if (model.length < target.length) {
            return true;
        }
        try {
            // Only the first three parts are compared, so "1_13_7_1" is current and "1_13_6" is
            // older because 6 < 7.
            int len = model.length > target.length ? target.length : model.length;
            for (int i = 0; i < len; i++) {
                int val = Integer.parseInt(model[i]);
                int valF = Integer.parseInt(target[i]);
                if (val != valF) {
                    return val < valF;
                }
            }
            return false;
        } catch (NumberFormatException unused) {
            getClass().getSimpleName();
            return false;
        }
    }

    // Compares an underscore-separated version against 1_8_13
    private boolean isRealtekOutdated(String modVer) {
        // Same rules as isMarvellOutdated with 1_8_13 as the target. "1_8_9" is older because the
        // parts are compared as numbers and 9 < 13.
        if (modVer == null || modVer.isEmpty()) {
            return false;
        }
        String[] model = modVer.split("_", -1);
        String[] target = "1_8_13".split("_", -1);
        if (hasPunctuation(model)) {
            return false;
        }
        if (model.length < target.length) {
            return true;
        }
        try {
            int len = model.length > target.length ? target.length : model.length;
            for (int i = 0; i < len; i++) {
                int val = Integer.parseInt(model[i]);
                int valF = Integer.parseInt(target[i]);
                if (val != valF) {
                    return val < valF;
                }
            }
            return false;
        } catch (NumberFormatException unused) {
            getClass().getSimpleName();
            return false;
        }
    }

    /**
     * True if any part contains a POSIX punctuation character, such as the "." in "1.2".
     */
    private boolean hasPunctuation(String[] modVer) {
        for (String str : modVer) {
            try {
                if (Pattern.compile("\\p{Punct}").matcher(str).find()) {
                    return true;
                }
            } catch (PatternSyntaxException unused) {
                getClass().getSimpleName();
            }
        }
        return false;
    }

    /**
     * Ignored in demo mode. Otherwise it sets loginStore.loaded, which isSessionActive reads, and
     * forgets the found units.
     */
    public final void setRemembered(boolean isRemembered) {
        if (!loginOverride.enabled) {
            loginStore.loaded = isRemembered;
            dispatcher.accounts.clear();
        }
    }

    /**
     * Drops the login token of the current account (logout); the flags stay as they are.
     */
    public final void resetLoginState() {
        DeviceSlot slot = getLoginInfo();
        // getLoginInfo can give null when there is no history slot or demo account, and then
        // nothing is cleared.
        if (slot != null) {
            slot.clearConnection();
        }
    }

    /**
     * Forgets the units found under the account that logged out.
     */
    public final void resetSession() {
        dispatcher.accounts.clear();
    }

    /**
     * Always active in demo mode, whatever the remembered flag holds.
     */
    public final boolean isSessionActive() {
        return loginOverride.enabled || loginStore.loaded;
    }

    /**
     * While the override is on, the demo account replaces the latest history slot.
     */
    public final DeviceSlot getLoginInfo() {
        return loginOverride.enabled ? loginOverride.demoAccount : loginStore.getLatestHistory();
    }

    /**
     * isCelsius and isFahrenheit are both false when tempUnit holds any other value.
     */
    public final boolean isCelsius() {
        return loginStore.tempUnit == TemperatureCodec.UNIT_CELSIUS;
    }

    public final boolean isFahrenheit() {
        return loginStore.tempUnit == TemperatureCodec.UNIT_FAHRENHEIT;
    }

    /**
     * Only changes the in-memory value; saveUuid must follow to persist it.
     */
    public final void regenerateUuid() {
        uuid = UUID.randomUUID().toString();
    }
}
