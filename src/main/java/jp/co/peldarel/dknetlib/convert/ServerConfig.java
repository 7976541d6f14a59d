package jp.co.peldarel.dknetlib.convert;

public final class ServerConfig {

	Region region;
	String host;
	boolean secure;

	/**
	 * サーバ
	 * @param region 地域
	 */
	public ServerConfig(Region region) {

		this.region = region;
		secure = true;

		// Only jp, eu and th get a host. Every other region leaves host null, while secure is
		// always true.
		switch(region) {

			case jp:
				host = "server-jp.example";
				break;

			case eu:
				host = "server-eu.example";
				break;

			case th:
				host = "server-th.example";
				break;

			default:
				break;
		}
	}

}
