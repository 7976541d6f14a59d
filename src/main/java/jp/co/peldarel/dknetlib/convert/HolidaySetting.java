/*
 * Setting store that starts tagged as MessageType.DKHolidaySetting, with a fresh empty value map.
 */
package jp.co.peldarel.dknetlib.convert;

import java.util.HashMap;

public final class HolidaySetting extends SettingStore {
    public HolidaySetting() {
        settingType = jp.co.peldarel.dknetlib.info.impl.MessageType.DKHolidaySetting;
        values = new HashMap<>();
    }
}
