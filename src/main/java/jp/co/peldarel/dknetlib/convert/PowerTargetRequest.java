/*
 * Setting store of type MessageType.DKPowerTarget whose values map starts empty.
 */
package jp.co.peldarel.dknetlib.convert;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.info.impl.MessageType;

public final class PowerTargetRequest extends SettingStore {

    public PowerTargetRequest() {
        settingType = MessageType.DKPowerTarget;
        values = new HashMap<String, String>();
    }

}
