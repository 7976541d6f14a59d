/*
 * Plain Result holding a type and a values map. setValues keeps the given map, and copyFrom takes
 * the other result's type and its map reference itself. After a copy both results share one map,
 * so a change made through either shows in the other.
 */
package jp.co.peldarel.dknetlib.info;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.info.impl.MessageType;

public class ResultData implements Result {
    public MessageType type;

    public HashMap<String, String> values;

    @Override
    public final MessageType getType() {
        return type;
    }

    @Override
    public final void setValues(HashMap<String, String> hashMap) {
        values = hashMap;
    }

    @Override
    public final void copyFrom(Result message) {
        type = message.getType();
        values = message.getValues();
    }

    @Override
    public final HashMap<String, String> getValues() {
        return values;
    }

}
