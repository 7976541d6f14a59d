/*
 * Builds an endpoint for a device node, taking its connection from the node's config and naming it
 * from the host, plus ID and port when the connection is read-only.
 */
package jp.co.peldarel.dknetlib.convert;

import jp.co.peldarel.dknetlib.info.impl.DeviceType;
import jp.co.peldarel.dknetlib.info.impl.Language;

public final class DeviceEndpoint extends BaseEndpoint {

	public DeviceEndpoint(DeviceNode detail, DeviceType category, Language subtype, NodeInfo node) {
	
		this.detail = detail;
		this.nodeType = category;
		this.subtype = subtype;
		connection = detail.config;
		this.node = node;
		unknownSetting = new UnknownSettingA();
	
		// Example: host h1, ID a and port 80 give dkdev_h1_a_80 when read-only, otherwise
		// dkdev_h1.
		String host = connection.address.name;
		if (connection.readOnly == true) {
			name = "dkdev_" + host + "_" + connection.connectionInfo.getId() + "_" + connection.connectionInfo.getPort();
		}
		else {
			name = "dkdev_" + host;
		}
	}

}
