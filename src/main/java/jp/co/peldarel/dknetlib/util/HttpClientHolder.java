package jp.co.peldarel.dknetlib.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import okhttp3.OkHttpClient;

/**
 * The HTTP clients that HttpRequester and TlsRetryTask build on first use and then reuse, one per
 * kind of connection.
 */
public final class HttpClientHolder {

	public static OkHttpClient plainClient;
	public static OkHttpClient multipartClient;
	public static OkHttpClient tlsClient;
	public static OkHttpClient retryClient;

	/**
	 * Form body "k=v&k=v" with keys and values URL-encoded as UTF-8.
	 */
	public static String encodeForm(Map<String, String> params) {

		StringBuilder body = new StringBuilder();
		try {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (body.length() > 0) {
					body.append("&");
				}
				body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append("=")
						.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported
		}
		return body.toString();
	}

	private HttpClientHolder() {
	}
}
