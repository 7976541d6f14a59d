/*
 * Caches the latest result of each message type per device key. The map is static, so every
 * registry instance shares it. Storing a type that is already cached copies the new result into
 * the existing object, so references obtained earlier see the update. Lookups go by a payload's or
 * device's getKey() and remember the hit in lastListener.
 */
package jp.co.peldarel.dknetlib.info;

import java.util.HashMap;
import java.util.Map;

import jp.co.peldarel.dknetlib.info.impl.BasePayload;
import jp.co.peldarel.dknetlib.info.impl.BaseResult;
import jp.co.peldarel.dknetlib.info.impl.MessageType;

public final class ListenerRegistry {
    /**
     * Keyed first by getKey() string, then by MessageType.
     */
    private static Map<String, Map<MessageType, Result>> listeners = new HashMap();
    Result lastListener;

    private Result findListener(String str, MessageType messageType) {
        // Throws NullPointerException when nothing was ever stored under the key; an uncached type
        // under a known key returns null.
        lastListener = listeners.get(str).get(messageType);
        return lastListener;
    }

    private synchronized void storeListener(String str, Result dKResultSettingBase) {
        MessageType type = dKResultSettingBase.getType();
        // Results of type Unknown are never cached.
        if (type == MessageType.Unknown) {
            return;
        }
        if (listeners.containsKey(str)) {
            Map map = listeners.get(str);
            // The first object stored for a type stays in the map; later results only copy their
            // contents into it.
            if (map.containsKey(type)) {
                ((Result) map.get(type)).copyFrom(dKResultSettingBase);
            } else {
                map.put(type, dKResultSettingBase);
            }
        } else {
            listeners.put(str, new HashMap());
            listeners.get(str).put(type, dKResultSettingBase);
        }
    }

    public final Result findListener(BasePayload basePayload, MessageType messageType) {
        return findListener(basePayload.getKey(), messageType);
    }

    public final Result findListener(BaseResult baseDevice, MessageType messageType) {
        return findListener(baseDevice.getKey(), messageType);
    }

    public final void storeListener(BasePayload basePayload, Result listener) {
        storeListener(basePayload.getKey(), listener);
    }

    public final void storeListener(BaseResult baseDevice, Result listener) {
        storeListener(baseDevice.getKey(), listener);
    }

}
