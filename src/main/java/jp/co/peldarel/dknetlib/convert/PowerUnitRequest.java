/*
 * Setting store of type MessageType.DKPowerUnit whose values map starts empty.
 */
package jp.co.peldarel.dknetlib.convert;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.info.impl.MessageType;

public final class PowerUnitRequest extends SettingStore {

    public PowerUnitRequest() {
        settingType = MessageType.DKPowerUnit;
        values = new HashMap<String, String>();
    }

}
