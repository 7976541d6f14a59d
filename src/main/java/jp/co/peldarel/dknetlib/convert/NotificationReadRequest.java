/*
 * Setting store of type MessageType.DKNotificationRead whose values map starts empty.
 */
package jp.co.peldarel.dknetlib.convert;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.info.impl.MessageType;

public final class NotificationReadRequest extends SettingStore {

    public NotificationReadRequest() {
        settingType = MessageType.DKNotificationRead;
        values = new HashMap<String, String>();
    }

}
