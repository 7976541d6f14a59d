/*
 * Receives a device once AbstractResultHandler's info chain has finished for it.
 */
package jp.co.peldarel.dknetlib;

import jp.co.peldarel.dknetlib.convert.DeviceNode;

interface DeviceCallback {
    void onDeviceFound(DeviceNode device);
}
