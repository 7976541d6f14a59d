/*
 * Setting store of type MessageType.DKOutOfHomeSetting whose values map starts empty.
 */
package jp.co.peldarel.dknetlib.convert;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.info.impl.MessageType;

public final class OutOfHomeSettingRequest extends SettingStore {

    public OutOfHomeSettingRequest() {
        settingType = MessageType.DKOutOfHomeSetting;
        values = new HashMap<String, String>();
    }

}
