/*
 * Setting store that starts tagged as MessageType.DKIconSetting, with a fresh empty value map.
 */
package jp.co.peldarel.dknetlib.convert;

import java.util.HashMap;

public final class IconSetting extends SettingStore {
    public IconSetting() {
        super();
        settingType = jp.co.peldarel.dknetlib.info.impl.MessageType.DKIconSetting;
        values = new HashMap<>();
    }
}
