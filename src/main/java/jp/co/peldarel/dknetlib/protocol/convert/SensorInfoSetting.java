package jp.co.peldarel.dknetlib.protocol.convert;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.convert.SettingStore;

/**
 * Setting store whose results are tagged as DKSensorInfo messages.
 */
public final class SensorInfoSetting extends SettingStore {
    public SensorInfoSetting() {
        super();
        settingType = jp.co.peldarel.dknetlib.info.impl.MessageType.DKSensorInfo;
        values = new HashMap<>();
    }
}
