package jp.co.peldarel.dknetlib.convert;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.core.model.SettingType;

public final class PowerUnitRequest extends SettingStore {

    public PowerUnitRequest() {
        // Tags the store as a power unit request and starts with no values.
        settingType = SettingType.DKPowerUnit;
        values = new HashMap<String, String>();
    }

}
