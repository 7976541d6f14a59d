/*
 * Setting store that starts tagged as MessageType.DKFirmwareUpdate, with a fresh empty value map.
 */
package jp.co.peldarel.dknetlib.convert;

import java.util.HashMap;

public final class FirmwareUpdateSetting extends SettingStore {
    public FirmwareUpdateSetting() {
        settingType = jp.co.peldarel.dknetlib.info.impl.MessageType.DKFirmwareUpdate;
        values = new HashMap<>();
    }
}
