/*
 * Typed response payload: its MessageType, a string map of values, and a way to take over another
 * result's contents.
 */
package jp.co.peldarel.dknetlib.info;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.info.impl.MessageType;

public interface Result {
    MessageType getType();

    void setValues(HashMap<String, String> hashMap);

    void copyFrom(Result dKResultSettingBase);

    HashMap<String, String> getValues();

}
