/*
 * Holds one device slot's name, host, token, enabled and connected flags, and an optional
 * Connection.
 */
package jp.co.peldarel.dknetlib.convert;

public final class DeviceSlot {

	public String name;
	public String host;
	public String token;
	public Connection connection;
	public boolean enabled;
	public boolean connected;

	public DeviceSlot() {
		name = "";
		host = "";
		token = "";
		enabled = false;
		connected = false;
	}

	public final boolean hasConnection() {
		
		if (connection == null) {
			return false;
		}
		return true;
	}

	/**
	 * Blanks address, token and expiry but keeps the Connection object, so hasConnection still
	 * returns true afterwards.
	 */
	public final void clearConnection() {
		
		if (connection == null) {
			return;
		}
		
		connection.clearAddress();
		connection.clearToken();
		connection.expiry = null;
	}
}
