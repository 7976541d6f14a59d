/*
 * Setting store of type MessageType.DKNetFluid whose values map starts empty.
 */
package jp.co.peldarel.dknetlib.convert;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.info.impl.MessageType;

public final class NetFluidSettingRequest extends SettingStore {

    public NetFluidSettingRequest() {
        settingType = MessageType.DKNetFluid;
        values = new HashMap<String, String>();
    }

}
