/*
 * Setting store of type MessageType.DKLocationSetting whose values map starts empty.
 */
package jp.co.peldarel.dknetlib.convert;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.info.impl.MessageType;

public final class LocationSettingRequest extends SettingStore {

    public LocationSettingRequest() {
        settingType = MessageType.DKLocationSetting;
        values = new HashMap<String, String>();
    }

}
