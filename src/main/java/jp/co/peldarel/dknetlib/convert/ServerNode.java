/*
 * Describes a server as a result entry built from a ServerConfig. Its name is an ID made of host,
 * region and a scheme flag, its headers carry the host, and its extras mark it as a server node.
 */
package jp.co.peldarel.dknetlib.convert;

import java.util.HashMap;
import java.util.Map;

import jp.co.peldarel.dknetlib.info.impl.BaseResult;
import jp.co.peldarel.dknetlib.info.impl.Brand;
import jp.co.peldarel.dknetlib.info.impl.EndpointType;

public final class ServerNode extends BaseResult {

	private ServerConfig config;
	private String id;
	private Brand brand;

	public ServerNode(ServerConfig config, Brand brand) {

		id = "";
		this.config = config;

		// Example: host h, region jp and secure give dksvhjpp; when not secure the ID ends in t.
		id = "dksv" + this.config.host + this.config.region.toString()
				+ (this.config.secure ? "p" : "t");

		this.brand = brand;
	}

	@Override
	public final String getName() {
		return id;
	}

	@Override
	public final Map getHeaders() {

		Map map = new HashMap<String, String>();
		map.put("Host", config.host);
		return map;
	}

	@Override
	public final Map getExtras() {

		Map map = new HashMap();
		map.put("node_type", EndpointType.Server.toString());
		map.put("protocol_type", brand.toString());
		return map;
	}

	@Override
	public final boolean isValid() {
		return true;
	}
}
