/*
 * Setting store that starts tagged as MessageType.DKNetFixed, with a fresh empty value map.
 */
package jp.co.peldarel.dknetlib.convert;

import java.util.HashMap;

public final class FixedNetSetting extends SettingStore {
    public FixedNetSetting() {
        settingType = jp.co.peldarel.dknetlib.info.impl.MessageType.DKNetFixed;
        values = new HashMap<>();
    }
}
