/*
 * Setting store that starts tagged as MessageType.DKDemandSetting, with a fresh empty value map.
 */
package jp.co.peldarel.dknetlib.convert;

import java.util.HashMap;

public final class DemandSetting extends SettingStore {
    public DemandSetting() {
        settingType = jp.co.peldarel.dknetlib.info.impl.MessageType.DKDemandSetting;
        values = new HashMap<>();
    }
}
