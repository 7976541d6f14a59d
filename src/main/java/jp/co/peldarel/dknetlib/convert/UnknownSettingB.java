/*
 * Setting store that starts tagged as MessageType.Unknown, with an empty map. setSettingType
 * replaces the tag as in the base class, but the override makes it final here.
 */
package jp.co.peldarel.dknetlib.convert;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.info.impl.MessageType;

public final class UnknownSettingB extends SettingStore {
    public UnknownSettingB() {
        settingType = jp.co.peldarel.dknetlib.info.impl.MessageType.Unknown;
        values = new HashMap<>();
    }

    @Override
    public final void setSettingType(MessageType type) {
        settingType = type;
    }
}
