/*
 * Setting store of type MessageType.DKNotificationUnread whose values map starts empty.
 */
package jp.co.peldarel.dknetlib.convert;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.info.impl.MessageType;

public final class NotificationUnreadRequest extends SettingStore {

    public NotificationUnreadRequest() {
        settingType = MessageType.DKNotificationUnread;
        values = new HashMap<String, String>();
    }

}
