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
				host = "service-a.example";
				break;

			case eu:
				host = "service-b.example";
				break;

			case th:
				host = "service-c.example";
				break;

			default:
				break;
		}
		// A "dknetlib.server" setting (host[:port]) takes the place of the host above.
		host = System.getProperty("dknetlib.server", host);
	}

}
