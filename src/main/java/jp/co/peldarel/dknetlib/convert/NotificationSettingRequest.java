/*
 * Setting store of type MessageType.DKNotificationSetting whose values map starts empty.
 */
package jp.co.peldarel.dknetlib.convert;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.info.impl.MessageType;

public final class NotificationSettingRequest extends SettingStore {

    public NotificationSettingRequest() {
        settingType = MessageType.DKNotificationSetting;
        values = new HashMap<String, String>();
    }

}
