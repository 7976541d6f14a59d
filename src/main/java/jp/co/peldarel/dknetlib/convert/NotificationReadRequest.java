package jp.co.peldarel.dknetlib.convert;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.core.model.SettingType;

public final class NotificationReadRequest extends SettingStore {

    /**
     * Tags the store as a notification read request and starts with no values.
     */
    public NotificationReadRequest() {
        settingType = SettingType.DKNotificationRead;
        values = new HashMap<String, String>();
    }

}
