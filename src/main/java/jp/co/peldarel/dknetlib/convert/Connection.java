/*
 * Holds one connection's address and token, each paired with a version number, plus an expiry
 * date. Each clear method blanks a value and sets its version to -1. isExpiringSoon reads the
 * address version to shift the expiry before comparing it with the current time.
 */
package jp.co.peldarel.dknetlib.convert;

import java.util.Date;

import jp.co.peldarel.dknetlib.core.DateUtil;

/**
 * コネクションスロット
 *
 */
public final class Connection {

	//public
	public Versioned<String> address;
	public Versioned<String> token;
	//protected
	Date expiry;

	/**
	 * 
	 * @param address
	 * @param addressVersion
	 * @param token
	 * @param expiry
	 */
	public Connection(String address, int addressVersion, String token, Date expiry) {

		this.address = new Versioned<String>(address, addressVersion);
		// The token starts with version -1, the same marker the clear methods use.
		this.token = new Versioned<String>(token, -1);
		this.expiry = expiry;
	}

	public final void clearAddress() {
		address.value = "";
		address.version = -1;
	}

	public final void clearToken() {
		token.value = "";
		token.version = -1;
	}

	/**
	 * 有効期限チェック
	 * @return
	 */
	public final boolean isExpiringSoon() {
		
		if (expiry == null) {
			return false;
		}

		int version = address.version;
		// A cleared address, with version -1, never counts as expiring, whatever the expiry date
		// is.
		if (version == -1) {
			return false;
		}

		// Both times are cut to whole seconds, and the expiry is first moved by the address
		// version through DateUtil.add. Example: a shifted expiry 45 s ahead gives remaining 45,
		// so true; 120 s ahead gives false; a past expiry gives a negative value, so true.
		long now = DateUtil.now().getTime() / 1000;
		long exp = DateUtil.add(expiry, version).getTime() / 1000;

		long remaining = exp - now;
		if (remaining <= 60) {
			return true;
		}
		else {
			return false;
		}
	}
	
}
