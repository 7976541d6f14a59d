/*
 * Setting store that starts tagged as MessageType.DKControlInfo, with a fresh empty value map.
 */
package jp.co.peldarel.dknetlib.convert;

import java.util.HashMap;

public final class ControlInfoSetting extends SettingStore {
    public ControlInfoSetting() {
        super();
        settingType = jp.co.peldarel.dknetlib.info.impl.MessageType.DKControlInfo;
        values = new HashMap<>();
    }
}
