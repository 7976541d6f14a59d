/*
 * Setting store of type MessageType.DKNotifyInfo whose values map starts empty.
 */
package jp.co.peldarel.dknetlib.convert;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.info.impl.MessageType;

public final class NotifyInfoAltRequest extends SettingStore {

    public NotifyInfoAltRequest() {
        settingType = MessageType.DKNotifyInfo;
        values = new HashMap<String, String>();
    }

}
