package jp.co.peldarel.dknetlib.convert;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.core.model.SettingType;

public final class NetFluidSettingRequest extends SettingStore {

    public NetFluidSettingRequest() {
        // Tags the store as a net fluid setting and starts with no values.
        settingType = SettingType.DKNetFluid;
        values = new HashMap<String, String>();
    }

}
