package jp.co.peldarel.dknetlib.convert;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.core.model.SettingType;

public final class NetworkSettingV2Request extends SettingStore {

    public NetworkSettingV2Request() {
        // Uses the same setting type as NetworkSettingRequest.
        settingType = SettingType.DKNetworkSetting;
        values = new HashMap<String, String>();
    }

}
