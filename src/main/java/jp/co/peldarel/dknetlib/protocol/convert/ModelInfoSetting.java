package jp.co.peldarel.dknetlib.protocol.convert;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.convert.SettingStore;

/**
 * Setting store whose results are tagged as DKModelInfo messages.
 */
public final class ModelInfoSetting extends SettingStore {
    public ModelInfoSetting() {
        super();
        settingType = jp.co.peldarel.dknetlib.info.impl.MessageType.DKModelInfo;
        values = new HashMap<>();
    }
}
