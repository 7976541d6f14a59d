/*
 * Setting store with the same starting tag as NetworkSetting, MessageType.DKNetworkSetting, and an
 * empty map.
 */
package jp.co.peldarel.dknetlib.convert;

import java.util.HashMap;

public final class NetworkSettingAlt extends SettingStore {
    public NetworkSettingAlt() {
        settingType = jp.co.peldarel.dknetlib.info.impl.MessageType.DKNetworkSetting;
        values = new HashMap<>();
    }
}
