package jp.co.peldarel.dknetlib.convert;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.core.model.SettingType;

public final class OutOfHomeSettingRequest extends SettingStore {

    /**
     * Tags the store as an out-of-home setting and starts with no values.
     */
    public OutOfHomeSettingRequest() {
        settingType = SettingType.DKOutOfHomeSetting;
        values = new HashMap<String, String>();
    }

}
