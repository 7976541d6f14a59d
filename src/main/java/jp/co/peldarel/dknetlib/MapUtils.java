/*
 * Tests whether a map holds a non-null, non-empty value for a key; a value of "" gives false.
 */
package jp.co.peldarel.dknetlib;

import java.util.HashMap;

public final class MapUtils {
    public static boolean hasNonEmptyValue(HashMap<String, String> map, String key) {
        String value;
        if (map.containsKey(key) && (value = map.get(key)) != null && !value.isEmpty())
            return true;
        return false;
    }
}
