package jp.co.peldarel.dknetlib.convert;

public final class Versioned<T> {

	public T value;
	int version;

	/**
	 * ID/パスワード/トークン等の有効期限付き値
	 * @param value 値
	 * @param version バージョン
	 */
	public Versioned(T value, int version) {
		
		this.value = value;
		this.version = version;
	}
}
