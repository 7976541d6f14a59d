/*
 * Setting store of type MessageType.DKNetworkSetting whose values map starts empty.
 */
package jp.co.peldarel.dknetlib.convert;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.info.impl.MessageType;

public final class NetworkSettingRequest extends SettingStore {

    public NetworkSettingRequest() {
        settingType = MessageType.DKNetworkSetting;
        values = new HashMap<String, String>();
    }

}
