package jp.co.peldarel.dknetlib.convert;

import jp.co.peldarel.dknetlib.info.impl.Brand;
import jp.co.peldarel.dknetlib.info.impl.DeviceType;
import jp.co.peldarel.dknetlib.info.impl.EndpointType;
import jp.co.peldarel.dknetlib.info.impl.Language;

public final class DeviceDescriptor {

	public String name;
	private EndpointType nodeType;
	private Brand protocolType;
	public DeviceType category;
	public Language subtype;

	/**
	 * Without an explicit subtype, it defaults to Language.None.
	 */
	public DeviceDescriptor(String name, EndpointType nodeType, Brand protocolType, DeviceType category) {
	
		subtype = Language.None;
		this.name = name;
		this.nodeType = nodeType;
		this.protocolType = protocolType;
		this.category = category;
	}

	public DeviceDescriptor(String name, EndpointType nodeType, Brand protocolType, DeviceType category, Language subtype) {
	
		// All five fields come from the arguments. A null subtype is kept as is.
		this.name = name;
		this.nodeType = nodeType;
		this.protocolType = protocolType;
		this.category = category;
		this.subtype = subtype;
	}

}
