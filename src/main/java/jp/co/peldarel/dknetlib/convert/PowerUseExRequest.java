/*
 * Setting store of type MessageType.DKPowerUseEX whose values map starts empty.
 */
package jp.co.peldarel.dknetlib.convert;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.info.impl.MessageType;

public final class PowerUseExRequest extends SettingStore {

    public PowerUseExRequest() {
        settingType = MessageType.DKPowerUseEX;
        values = new HashMap<String, String>();
    }

}
