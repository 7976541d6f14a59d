/*
 * Setting store of type MessageType.DKAdapterAuthentication whose values map starts empty.
 */
package jp.co.peldarel.dknetlib.convert;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.info.impl.MessageType;

public final class AdapterAuthenticationRequest extends SettingStore {

    public AdapterAuthenticationRequest() {
        settingType = MessageType.DKAdapterAuthentication;
        values = new HashMap<String, String>();
    }

}
