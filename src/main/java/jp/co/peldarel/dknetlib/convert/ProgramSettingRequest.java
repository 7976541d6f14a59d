/*
 * Setting store of type MessageType.DKProgramSetting whose values map starts empty.
 */
package jp.co.peldarel.dknetlib.convert;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.info.impl.MessageType;

public final class ProgramSettingRequest extends SettingStore {

    public ProgramSettingRequest() {
        settingType = MessageType.DKProgramSetting;
        values = new HashMap<String, String>();
    }

}
