package jp.co.peldarel.dknetlib.convert;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.core.model.SettingType;

public final class LocationSettingRequest extends SettingStore {

    public LocationSettingRequest() {
        // Tags the store as a location setting and starts with no values.
        settingType = SettingType.DKLocationSetting;
        values = new HashMap<String, String>();
    }

}
