/*
 * Decides whether a device result passes a filter: accept casts the result to DeviceNode and
 * checks its connection's region, device category and wireless module type against fixed rules and
 * the region given at construction.
 */
package jp.co.peldarel.dknetlib.filter;

import jp.co.peldarel.dknetlib.info.Filter;
import jp.co.peldarel.dknetlib.info.impl.BaseResult;
import jp.co.peldarel.dknetlib.info.impl.DeviceType;
import jp.co.peldarel.dknetlib.convert.DeviceConnection;
import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.dknetlib.convert.Region;
import jp.co.peldarel.dknetlib.convert.WirelessType;

public final class DeviceTypeFilter implements Filter {
    private Region region;

    public DeviceTypeFilter(Region region) {
        this.region = region;
    }

    @Override
    public final boolean accept(BaseResult baseResult) {
        DeviceConnection conn = ((DeviceNode) baseResult).config;
        DeviceType deviceType = conn.address.category;
        Region deviceRegion = conn.deviceInfo;
        boolean accepted;
        // A filter built for any region still accepts th and tw devices; any other region must
        // equal the filter's own.
        if (deviceRegion != Region.th && deviceRegion != Region.tw && deviceRegion != this.region) {
            accepted = false;
        } else {
            accepted = true;
        }
        // Only these device types are accepted at all
        if (deviceType != DeviceType.Aircon && deviceType != DeviceType.CommonAdapter && deviceType != DeviceType.GPF) {
            accepted = false;
        }
        // A module type of Others rejects the device even when region and type pass.
        if (conn.moduleType == WirelessType.Others) {
            return false;
        }
        return accepted;
    }
}
