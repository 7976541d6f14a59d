/*
 * Base store for a typed setting result: a MessageType tag plus a string map. setValues and
 * copyFrom merge entries into that map. Subclasses set the tag and a fresh map in their
 * constructors, and the tag can change later through setSettingType or copyFrom.
 */
package jp.co.peldarel.dknetlib.convert;

import java.util.HashMap;
import java.util.Map;

import jp.co.peldarel.dknetlib.info.impl.MessageType;

public class SettingStore implements jp.co.peldarel.dknetlib.info.Result {
    protected MessageType settingType;
    protected HashMap<String, String> values = new HashMap<>();

    @Override
    public final MessageType getType() {
        return settingType;
    }

    @Override
    public final void setValues(HashMap<String, String> newValues) {
        // Merges rather than replaces. Keys not present in newValues stay, and keys that match
        // take the new value.
        for (Map.Entry<String, String> entry: newValues.entrySet()) {
            values.put(entry.getKey(), entry.getValue());
        }
    }

    public void setSettingType(MessageType type) {
        settingType = type;
    }

    @Override
    public final void copyFrom(jp.co.peldarel.dknetlib.info.Result other) {
        // A null source leaves both the tag and the values unchanged; any other source overwrites
        // the tag and merges its values.
        if (other == null) {
            return;
        }

        settingType = other.getType();

        HashMap<String, String> otherValues = other.getValues();
        for (Map.Entry<String, String> entry: otherValues.entrySet()) {
            values.put(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public final HashMap<String, String> getValues() {
        return values;
    }
}
