/*
 * Setting store that starts tagged as MessageType.DKNameSetting, with an empty value map.
 */
package jp.co.peldarel.dknetlib.convert;

import java.util.HashMap;

public final class NameSetting extends SettingStore {
    public NameSetting() {
        settingType = jp.co.peldarel.dknetlib.info.impl.MessageType.DKNameSetting;
        values = new HashMap<>();
    }
}
