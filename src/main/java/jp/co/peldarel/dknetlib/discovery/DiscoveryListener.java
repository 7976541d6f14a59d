/*
 * Callbacks through which a discovery run reports each reply's fields and how the run ended.
 */
package jp.co.peldarel.dknetlib.discovery;

import java.util.HashMap;

public interface DiscoveryListener {
    void onDeviceFound(HashMap<String, String> deviceInfo);

    void onDiscoveryComplete();

    void onDiscoveryFailed();
}
