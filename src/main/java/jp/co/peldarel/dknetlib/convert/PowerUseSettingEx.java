/*
 * Setting store that starts tagged as MessageType.DKPowerUseEX, with a fresh empty value map.
 */
package jp.co.peldarel.dknetlib.convert;

import java.util.HashMap;

public final class PowerUseSettingEx extends SettingStore {
    public PowerUseSettingEx() {
        settingType = jp.co.peldarel.dknetlib.info.impl.MessageType.DKPowerUseEX;
        values = new HashMap<>();
    }
}
