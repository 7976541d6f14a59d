/*
 * Setting store that starts tagged as MessageType.DKGroupSetting, with a fresh empty value map.
 */
package jp.co.peldarel.dknetlib.convert;

import java.util.HashMap;

public final class GroupSetting extends SettingStore {
    public GroupSetting() {
        settingType = jp.co.peldarel.dknetlib.info.impl.MessageType.DKGroupSetting;
        values = new HashMap<>();
    }
}
