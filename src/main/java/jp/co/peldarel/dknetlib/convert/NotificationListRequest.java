/*
 * Setting store of type MessageType.DKNotificationList whose values map starts empty.
 */
package jp.co.peldarel.dknetlib.convert;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.info.impl.MessageType;

public final class NotificationListRequest extends SettingStore {

    public NotificationListRequest() {
        settingType = MessageType.DKNotificationList;
        values = new HashMap<String, String>();
    }

}
