package jp.co.peldarel.dknetlib.convert;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.core.model.SettingType;

public final class NotifyInfoAltRequest extends SettingStore {

    public NotifyInfoAltRequest() {
        // Uses the same setting type as NotifyInfoRequest.
        settingType = SettingType.DKNotifyInfo;
        values = new HashMap<String, String>();
    }

}
