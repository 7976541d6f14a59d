/*
 * Models one device reached through a DeviceConnection, kept as config and read by the endpoints
 * built from it. The constructor derives the name from the host, adding ID and port when the
 * connection is read-only. The apply methods write lock, connection and online settings straight
 * into config. matches decides whether a node from a new listing is the same device as an earlier
 * one, and getParams, getHeaders and getExtras expose config and brand as maps.
 */
package jp.co.peldarel.dknetlib.convert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.co.peldarel.dknetlib.info.impl.BaseResult;
import jp.co.peldarel.dknetlib.info.impl.Brand;
import jp.co.peldarel.dknetlib.info.impl.EndpointType;

public final class DeviceNode extends BaseResult {

	public DeviceConnection config;
	public ArrayList<BaseEndpoint> endpoints;
	public String name;
	private Brand brand;

	/**
	 * 機器
	 * @param connection 接続先
	 * @param brand プロトコル
	 */
	public DeviceNode(DeviceConnection connection, Brand brand) {

		endpoints = new ArrayList<BaseEndpoint>();
		name = "";
	
		config = connection;

		// Example: host h1, ID a and port 80 give dknd_h1_a_80 for a read-only connection;
		// otherwise the name is dknd_h1.
		String host = config.address.name;
		if (config.readOnly) {
			name = "dknd_" + host + "_" + config.connectionInfo.getId() + "_" + config.connectionInfo.getPort();
		}
		else {
			name = "dknd_" + host;
		}
	
		this.brand = brand;
	}

	@Override
	public final String getName() {
		return name;
	}

	/**
	 * エンドポイントを追加する
	 *
	 * @param point
	 */
	public final void addEndpoint(BaseEndpoint point) {
	
		endpoints.add(point);
	}

	/**
	 * ロック設定を変更する
	 * @param enable
	 * @param lpw
	 */
	public final void applyLockState(boolean enable, String lpw) {
	
		config.receiving = enable;
	
		// A null password only updates the receiving flag and keeps the stored lock password.
		if (lpw == null) {
			return;
	}
	
		config.connectionInfo.setLpw(lpw);
	}

	/**
	 * 接続先設定を変更する
	 * 
	 * @param id
	 * @param port
	 * @param apw
	 */
	public final void applyConnection(boolean enable, String id, String port, String apw) {
	
		config.sending = enable;
	
		// Each null argument leaves its stored value unchanged, so callers can change one field at
		// a time.
		if (id != null) {
			config.connectionInfo.setId(id);
		}
	
		if (port != null) {
			config.connectionInfo.setPort(port);
		}
	
		if (apw != null) {
			config.connectionInfo.setApw(apw);
		}
	}

	/**
	 * 一致判定
	 *
	 * @param other 比較対象
	 * @return true=一致
	 */
	public final boolean matches(BaseResult other) {

		// 名前が一致
		if (name.equals(other.getName())) {
			return true;
		}
	
		// 機器アドレスが一致
		if (config.readOnly == false) {
			// The device address is compared only for writable connections, and other is cast to
			// DeviceNode to read it.
			if (config.address.name.equals(((DeviceNode) other).config.address.name)) {
				return true;
			}
		}
	
		// ID/Portが一致
		String id = "";
		String port = "";
	
		// A missing ID or port leaves an empty string. The empty check below then skips the
		// ID/port rule, so nodes lacking either value never match by it.
		try {
			id = config.connectionInfo.getId();
		} catch (NullPointerException e) {}
	
		try {
			port = config.connectionInfo.getPort();
		} catch (NullPointerException e) {}
	
		// The other side's values come from its getParams map under the keys id and port. A null
		// map ends in the catch, so the result is false.
		try {
			if(!(id.isEmpty() || port.isEmpty()) && id.equals(other.getParams().get("id")) && port.equals(other.getParams().get("port"))) {
				return true;
			}
		} catch (NullPointerException e) {}
	
		return false;
	}

	/**
	 * ホストヘッダを含むヘッダ連想配列を取得する
	 * @return 連想配列
	 */
	@Override
	public final Map getHeaders() {
	
		Map map = new HashMap<String, String>();
		map.put("Host", config.address.name);
		return map;
	}

	/**
	 * 連想配列を取得する
	 * @return
	 */
	public final HashMap<String, String> getCredentialMap() {
	
		// Returns the map held by connectionInfo itself rather than a copy, so getParams callers
		// share it; the result is null when there is no connectionInfo.
		if (config.connectionInfo != null) {
			return config.connectionInfo.values;
		}
	
		return null;
	}

	/**
	 * オンライン設定を変更する
	 * 
	 * @param enabled
	 * @param label
	 */
	public final void applyOnline(boolean enabled, String label) {
	
		this.config.paired = enabled;
	
		// Every endpoint's node is cast to NodeInfo and given the same label.
		for(BaseEndpoint point : endpoints) {
			((NodeInfo) point.node).label = label;
		}
	}

	/**
	 * 拡張パラメータ連想配列を取得
	 * @return 連想配列
	 */
	@Override
	public final Map getParams() {
	
		return getCredentialMap();
	}

	/**
	 * 拡張ヘッダ連想配列を取得
	 * @return 連想配列
	 */
	@Override
	public final Map getExtras() {
	
		Map map = new HashMap();
		map.put("node_type", EndpointType.Adapter.toString());
		map.put("protocol_type", brand.toString());
		return map;
	}

	/**
	 * 読み取り専用判定
	 * @return true=読み取り専用
	 */
	@Override
	public final boolean isValid() {
	
		// Reports the connection's read-only flag.
		return config.readOnly;
	}

}
