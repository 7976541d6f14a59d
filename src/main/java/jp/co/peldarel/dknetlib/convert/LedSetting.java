/*
 * Setting store that starts tagged as MessageType.DKLedSetting, with an empty value map.
 */
package jp.co.peldarel.dknetlib.convert;

import java.util.HashMap;

public final class LedSetting extends SettingStore {
    public LedSetting() {
        settingType = jp.co.peldarel.dknetlib.info.impl.MessageType.DKLedSetting;
        values = new HashMap<>();
    }
}
