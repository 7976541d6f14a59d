/*
 * Setting store with the same starting tag as PowerUseSettingEx, MessageType.DKPowerUseEX, and an
 * empty map.
 */
package jp.co.peldarel.dknetlib.convert;

import java.util.HashMap;

public final class PowerUseSetting extends SettingStore {
    public PowerUseSetting() {
        settingType = jp.co.peldarel.dknetlib.info.impl.MessageType.DKPowerUseEX;
        values = new HashMap<>();
    }
}
