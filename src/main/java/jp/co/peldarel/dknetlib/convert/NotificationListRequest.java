package jp.co.peldarel.dknetlib.convert;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.core.model.SettingType;

public final class NotificationListRequest extends SettingStore {

    /**
     * Tags the store as a notification list request and starts with no values.
     */
    public NotificationListRequest() {
        settingType = SettingType.DKNotificationList;
        values = new HashMap<String, String>();
    }

}
