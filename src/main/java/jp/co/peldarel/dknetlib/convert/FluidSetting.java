/*
 * Setting store that starts tagged as MessageType.DKNetFluid, with an empty value map.
 */
package jp.co.peldarel.dknetlib.convert;

import java.util.HashMap;

public final class FluidSetting extends SettingStore {
    public FluidSetting() {
        settingType = jp.co.peldarel.dknetlib.info.impl.MessageType.DKNetFluid;
        values = new HashMap<>();
    }
}
