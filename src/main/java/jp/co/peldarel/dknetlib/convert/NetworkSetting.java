/*
 * Setting store that starts tagged as MessageType.DKNetworkSetting, with a fresh empty value map.
 */
package jp.co.peldarel.dknetlib.convert;

import java.util.HashMap;

public final class NetworkSetting extends SettingStore {
    public NetworkSetting() {
        settingType = jp.co.peldarel.dknetlib.info.impl.MessageType.DKNetworkSetting;
        values = new HashMap<>();
    }
}
