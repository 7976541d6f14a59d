/*
 * Setting store that starts tagged as MessageType.Unknown, with an empty value map.
 */
package jp.co.peldarel.dknetlib.convert;

import java.util.HashMap;

public final class UnknownSetting extends SettingStore {
    public UnknownSetting() {
        settingType = jp.co.peldarel.dknetlib.info.impl.MessageType.Unknown;
        values = new HashMap<>();
    }
}
