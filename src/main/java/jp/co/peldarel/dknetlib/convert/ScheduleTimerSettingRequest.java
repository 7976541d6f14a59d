/*
 * Setting store of type MessageType.DKScheduleTimerSetting whose values map starts empty.
 */
package jp.co.peldarel.dknetlib.convert;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.info.impl.MessageType;

public final class ScheduleTimerSettingRequest extends SettingStore {

    public ScheduleTimerSettingRequest() {
        settingType = MessageType.DKScheduleTimerSetting;
        values = new HashMap<String, String>();
    }

}
