/*
 * Setting store of type MessageType.DKNetworkSetting whose values map starts empty.
 */
package jp.co.peldarel.dknetlib.convert;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.info.impl.MessageType;

public final class NetworkSettingV2Request extends SettingStore {

    public NetworkSettingV2Request() {
        settingType = MessageType.DKNetworkSetting;
        values = new HashMap<String, String>();
    }

}
