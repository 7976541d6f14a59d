package jp.co.peldarel.dknetlib.convert;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.core.model.SettingType;

public final class LockPasswordSettingRequest extends SettingStore {

    public LockPasswordSettingRequest() {
        // Tags the store as a lock password setting and starts with no values.
        settingType = SettingType.DKLockPasswordSetting;
        values = new HashMap<String, String>();
    }

}
