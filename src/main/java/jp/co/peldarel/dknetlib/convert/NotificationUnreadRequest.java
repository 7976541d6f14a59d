package jp.co.peldarel.dknetlib.convert;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.core.model.SettingType;

public final class NotificationUnreadRequest extends SettingStore {

    /**
     * Tags the store as a notification unread request and starts with no values.
     */
    public NotificationUnreadRequest() {
        settingType = SettingType.DKNotificationUnread;
        values = new HashMap<String, String>();
    }

}
