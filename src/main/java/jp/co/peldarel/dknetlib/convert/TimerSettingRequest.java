/*
 * Setting store of type MessageType.DKTimerSetting whose values map starts empty.
 */
package jp.co.peldarel.dknetlib.convert;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.info.impl.MessageType;

public final class TimerSettingRequest extends SettingStore {

    public TimerSettingRequest() {
        settingType = MessageType.DKTimerSetting;
        values = new HashMap<String, String>();
    }

}
