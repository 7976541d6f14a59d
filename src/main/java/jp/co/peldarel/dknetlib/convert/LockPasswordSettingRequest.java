/*
 * Setting store of type MessageType.DKLockPasswordSetting whose values map starts empty.
 */
package jp.co.peldarel.dknetlib.convert;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.info.impl.MessageType;

public final class LockPasswordSettingRequest extends SettingStore {

    public LockPasswordSettingRequest() {
        settingType = MessageType.DKLockPasswordSetting;
        values = new HashMap<String, String>();
    }

}
