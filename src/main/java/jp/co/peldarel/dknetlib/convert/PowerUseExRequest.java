package jp.co.peldarel.dknetlib.convert;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.core.model.SettingType;

public final class PowerUseExRequest extends SettingStore {

    public PowerUseExRequest() {
        // Tags the store as a power use request and starts with no values.
        settingType = SettingType.DKPowerUseEX;
        values = new HashMap<String, String>();
    }

}
