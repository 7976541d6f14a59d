/*
 * Setting store of type MessageType.DKNotifyInfo whose values map starts empty.
 */
package jp.co.peldarel.dknetlib.convert;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.info.impl.MessageType;

public final class NotifyInfoRequest extends SettingStore {

    public NotifyInfoRequest() {
        settingType = MessageType.DKNotifyInfo;
        values = new HashMap<String, String>();
    }

}
