/*
 * Sends HTTP requests for a device library and reports each outcome to a DeviceListListener as one
 * string, either a raw response body or a "ret=..." status such as "ret=EXCEPTION", "ret=AUTH NG"
 * or "ret=TRUST NG". requestUrl routes GETs either to a shared two-thread pool (for the listed
 * service hosts) or to a per-host single-thread executor, using a plain client or, for a Marvell
 * device in demo mode, a TLS client that trusts only a CA certificate read from assets.
 * requestApps uploads asset files as multipart POSTs on one shared single-thread executor and
 * hands its HTTPS case to TlsRetryTask, while postForm sends a url-encoded form on the shared
 * pool. Clients are built lazily and kept in HttpClientHolder so later calls reuse them.
 * requestApps must set the context before any asset body is written.
 */
package jp.co.peldarel.dknetlib.b.b.device;

import android.content.Context;
import android.net.Uri;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.dknetlib.convert.WirelessType;
import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.util.HttpClientHolder;
import jp.co.peldarel.dknetlib.util.KeyStoreLoader;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.Util;

/**
 * Http Requesterのクラス<br>
 */
public class HttpRequester {
	private static HttpRequester instance;

	/**
	 *  multipartでリクエストする時のboundary<br>
	 */
	static final String boundary = "----"
			+ String.format("%x", new Random().hashCode());

	/**
	 *  multipartで表示する名前<br>
	 */
	static final String[] appNames = { "App1", "App2", "WLan" };

	/**
	 * Maps a host to its own single-thread executor, so requests to one host run one at a time and
	 * in order; requestUrl adds the entry before runOnHost or runWithTrust looks it up.
	 */
	private static HashMap<String, Executor> executors = new HashMap<String, Executor>();

	/**
	 * Shared by runAsync and postForm; releaseHost can replace it, so each call reads the field
	 * when it submits.
	 */
	private static ExecutorService threadPool = Executors.newFixedThreadPool(2);
	/**
	 * Runs every multipart upload, including TlsRetryTask, one at a time.
	 */
	private static Executor singleExecutor = Executors.newSingleThreadExecutor();

	/**
	 * singletonのインスタンスを返す
	 * @return singletonのインスタンス
	 */
	public static synchronized HttpRequester getInstance() {
		// Synchronized so two concurrent first calls cannot create two instances; the one instance
		// keeps the context that requestApps sets.
		if (instance == null) {
			instance = new HttpRequester();
		}
		return instance;
	}

	static final String TAG = HttpRequester.class.getSimpleName();

	/**
	 * contextの保存
	 * <br>
	 * assetからファイル読み出し時に使用する
	 */
	private Context context;

	/**
	 * Streams an asset as a request body; context is read only when OkHttp asks for the length or
	 * writes the body, and each of contentLength and writeTo opens the asset on its own.
	 */
	RequestBody buildAssetBody(final MediaType mediaType, final String fileName) {
		return new RequestBody() {
			@Override
			public MediaType contentType() {
				return mediaType;
			}

			@Override
			public long contentLength() {
				InputStream inputStream = null;
				// available() on the fresh stream is reported as the length, and an asset that
				// cannot be opened reports 0.
				try {
					inputStream = context.getAssets().open(fileName);
					return inputStream.available();
				} catch (IOException e) {
					return 0;
				} finally {
					if (inputStream != null) {
						try {
							inputStream.close();
						} catch (IOException e) {
							// ignore
						}
					}
				}
			}

			@Override
			public void writeTo(BufferedSink sink) throws IOException {
				InputStream in = null;
				Source fileSource = null;
				try {
					in = context.getAssets().open(fileName);
					fileSource = Okio.source(in);
					sink.writeAll(fileSource);
				} finally {
					// Both the source and the stream are closed in finally, so a failing writeAll
					// still releases the asset.
					Util.closeQuietly(fileSource);
					if (in != null) {
						in.close();
					}
				}
			}
		};
	}

	/**
	 * Matches the listed service names starting at index 2 of host, so the first two characters
	 * are skipped: "xxservice-a.example" matches, "service-a.example" does not. On a match,
	 * shutdownNow interrupts running tasks and discards queued ones, whose listeners are then
	 * never called, and a new two-thread pool takes later work.
	 */
	public static void releaseHost(final String host) {
		if (host.startsWith("service-a.example", 2)
				|| host.startsWith("service-b.example", 2)
				|| host.startsWith("service-c.example", 2)
				|| host.startsWith("service-d.example", 2)
				|| host.startsWith("service-e.example", 2)
				|| host.startsWith("service-f.example", 2)) {
			// Pending requests are dropped; later ones run on a fresh pool.
			threadPool.shutdownNow();
			threadPool = Executors.newFixedThreadPool(2);
		}
	}

	/**
	 * Reuses the shared plain client, or builds it once with 100-second timeouts and stores it. A
	 * return inside try still runs finally, so the listener is called on every path, and an
	 * IOException leaves the result empty.
	 */
	private void runOnHost(final String host, final String url, final HashMap<String, String> headers, final DeviceListListener listener) {
		executors.get(host).execute(new Runnable() {
			@Override
			public void run() {
				String response = "";
				OkHttpClient.Builder builder = new OkHttpClient.Builder();
				try {
					if (HttpClientHolder.plainClient != null) {
						response = executeGet(url, headers, HttpClientHolder.plainClient);
						return;
					}
					OkHttpClient plainClient = HttpClientHolder.plainClient = builder
							.connectTimeout(100000, TimeUnit.MILLISECONDS)
							.readTimeout(100000, TimeUnit.MILLISECONDS)
							.writeTimeout(100000, TimeUnit.MILLISECONDS)
							.retryOnConnectionFailure(true)
							.build();
					response = executeGet(url, headers, plainClient);
				} catch (IOException e) {
					// 空のレスポンスとして扱う
				} finally {
					// An empty body is reported the same way as a failure.
					if (response.equals("")) {
						response = "ret=EXCEPTION";
					}
					listener.onResponse(response);
				}
			}
		});
	}

	/**
	 * Like runOnHost but on the shared pool, and any Exception, not just IOException, ends as
	 * "ret=EXCEPTION".
	 */
	private void runAsync(final String url, final HashMap<String, String> headers, final DeviceListListener listener) {
		threadPool.execute(new Runnable() {
			@Override
			public void run() {
				String response = "";
				OkHttpClient.Builder builder = new OkHttpClient.Builder();
				try {
					if (HttpClientHolder.plainClient != null) {
						response = executeGet(url, headers, HttpClientHolder.plainClient);
						return;
					}
					OkHttpClient plainClient = HttpClientHolder.plainClient = builder
							.connectTimeout(100000, TimeUnit.MILLISECONDS)
							.readTimeout(100000, TimeUnit.MILLISECONDS)
							.writeTimeout(100000, TimeUnit.MILLISECONDS)
							.retryOnConnectionFailure(true)
							.build();
					response = executeGet(url, headers, plainClient);
				} catch (Exception e) {
					// 空のレスポンスとして扱う
				} finally {
					if (response.equals("")) {
						response = "ret=EXCEPTION";
					}
					listener.onResponse(response);
				}
			}
		});
	}

	/**
	 * appFiles[i] is named after appNames[i], so at most three files fit; a fourth would throw and
	 * be reported as "ret=EXCEPTION".
	 */
	private void runMultipart(final String url, final HashMap<String, String> headers, final DeviceListListener listener, final boolean https, final String... appFiles) {
		singleExecutor.execute(new Runnable() {
			@Override
			public void run() {
				String response = "";
				OkHttpClient.Builder builder = new OkHttpClient.Builder();
				try {
					MediaType mediaType = MediaType
							.parse("application/octet-stream");
					MultipartBody.Builder multiBuilder = new MultipartBody.Builder(
							boundary).setType(MultipartBody.FORM);
					// When https is true, an empty checkBoxApp1 field is sent before any file
					// part.
					if (https) {
						multiBuilder.addFormDataPart("checkBoxApp1", "");
					}

					// アプリケーション：App1, App2, WLan
					for (int i = 0; i < appFiles.length; i++) {
						// For example, "apps/fw.bin" as the first file gives name "app1" and
						// filename "fw.bin"; a path without a slash is used whole, since
						// lastIndexOf returns -1.
						multiBuilder
								.addPart(
										Headers.of(
												"Content-Disposition",
												"form-data; name=\""
														+ appNames[i]
																.toLowerCase()
														+ "\"; filename=\""
														+ appFiles[i]
																.substring(appFiles[i]
																		.lastIndexOf("/") + 1)
														+ "\"",
												"Content-Transfer-Encoding",
												"binary"),
										buildAssetBody(mediaType, appFiles[i]));
					}
					RequestBody requestBody = multiBuilder.build();

					if (HttpClientHolder.multipartClient != null) {
						response = executePost(url, headers, HttpClientHolder.multipartClient, requestBody);
						return;
					}

					OkHttpClient multipartClient = HttpClientHolder.multipartClient = builder
							.connectTimeout(100000, TimeUnit.MILLISECONDS)
							.readTimeout(100000, TimeUnit.MILLISECONDS)
							.writeTimeout(100000, TimeUnit.MILLISECONDS)
							.retryOnConnectionFailure(true)
							.build();
					response = executePost(url, headers, multipartClient, requestBody);
				} catch (Exception e) {
					// 空のレスポンスとして扱う
				} finally {
					// A body containing "rsc":2000 becomes "ret=OK"; other bodies reach the
					// listener unchanged.
					if (response.equals("")) {
						response = "ret=EXCEPTION";
					} else if (response.contains("\"rsc\":2000")) {
						response = "ret=OK";
					}
					listener.onResponse(response);
				}
			}
		});
	}

	/**
	 * Copies headers with header(), which replaces an earlier value of the same name, then makes
	 * up to ten tries. A success returns the body text, a 403 gives "ret=AUTH NG", and any other
	 * status gives "ret=EXCEPTION"; if all ten tries throw, response stays null and
	 * "ret=EXCEPTION" is returned.
	 */
	private static String executeGet(String url, Map<String, String> headers, OkHttpClient client) throws IOException {
		Request.Builder requestBuilder = new Request.Builder();
		Iterator<String> it = headers.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			requestBuilder.header(key, headers.get(key));
		}
		Request request = requestBuilder.url(url).build();

		Response response = null;
		for (int i = 0; i != 10; ++i) {
			// SSLException and SocketTimeoutException are IOExceptions, so they are caught first
			// to end without a retry; only other IOExceptions try again.
			try {
				response = client.newCall(request).execute();
				if (response.isSuccessful()) {
					break;
				} else if (response.code() == 403) {
					return "ret=AUTH NG";
				} else {
					return "ret=EXCEPTION";
				}
			} catch (javax.net.ssl.SSLException e) {
				return "ret=TRUST NG";
			} catch (SocketTimeoutException e) {
				return "ret=EXCEPTION";
			} catch (IOException e) { // 通信レベルでの失敗
				continue;
			}
		}
		if (response == null) {
			return "ret=EXCEPTION";
		} else {
			return response.body().string();
		}
	}

	/**
	 * Sends one POST with no retry; the fixed headers use addHeader, which appends next to any
	 * same-named caller header. The Content-Type carries the same boundary as the multipart body.
	 * An SSLException gives "ret=TRUST NG" and any other call failure gives "ret=EXCEPTION";
	 * otherwise the body text is returned whatever the status code.
	 */
	static String executePost(String url, Map<String, String> headers, OkHttpClient client, RequestBody requestBody) throws IOException {
		Request.Builder requestBuilder = new Request.Builder();
		Iterator<String> it = headers.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			requestBuilder.header(key, headers.get(key));
		}
		requestBuilder
				.addHeader("User-Agent", "HTTPMultiPart/1.0.0 (Linux; Android;)")
				.addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8")
				.addHeader("Accept-encoding", "gzip, deflate")
				.addHeader("Accept-language", "ja,en-US;q=0.8,en;q=0.6")
				.addHeader("Connection", "keep-alive")
				.addHeader("Content-Type", "multipart/form-data; boundary=" + boundary)
				.addHeader("Cache-Control", "max-age=0");
		Request request = requestBuilder.url(url).post(requestBody).build();

		Response response = null;
		try {
			response = client.newCall(request).execute();
		} catch (javax.net.ssl.SSLException e) {
			return "ret=TRUST NG";
		} catch (IOException e) { // 通信レベルでの失敗
		}
		if (response == null) {
			return "ret=EXCEPTION";
		} else {
			return response.body().string();
		}
	}

	/**
	 * Builds the TLS client once and keeps it in HttpClientHolder.tlsClient; its trust manager
	 * draws only on a store holding the asset CA certificate, and its host name verifier returns
	 * true for every host. An empty result is reported as "ret=TRUST NG".
	 */
	private void runWithTrust(final String host, final String url, final HashMap<String, String> headers, final DeviceListListener listener) {
		executors.get(host).execute(new Runnable() {
			@Override
			public void run() {
				String response = "";
				OkHttpClient.Builder builder = new OkHttpClient.Builder();
				try {
					if (HttpClientHolder.tlsClient != null) {
						response = executeGet(url, headers, HttpClientHolder.tlsClient);
						return;
					}
					// assetのCA証明書だけを信頼するTrustStoreを作成する
					KeyStore localTrustStore = KeyStoreLoader.loadKeyStore("PKCS12");
					InputStream in = null;
					X509Certificate cert = null;
					in = DeviceSession.getInstance().context.getResources().getAssets()
							.open("ca.daikindev.com.crt");
					CertificateFactory factory = CertificateFactory.getInstance("X509");
					cert = (X509Certificate) factory.generateCertificate(in);
					localTrustStore.setCertificateEntry(cert.getSubjectDN().getName(), cert);
					builder.hostnameVerifier(new HostnameVerifier() {
						@Override
						public boolean verify(String hostname, SSLSession session) {
							return true;
						}
					});
					TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
					tmf.init(localTrustStore);
					SSLContext context = SSLContext.getInstance("TLS");
					context.init(null, tmf.getTrustManagers(), new SecureRandom());
					OkHttpClient tlsClient = HttpClientHolder.tlsClient = builder
							.connectTimeout(100000, TimeUnit.MILLISECONDS)
							.readTimeout(100000, TimeUnit.MILLISECONDS)
							.writeTimeout(100000, TimeUnit.MILLISECONDS)
							.sslSocketFactory(context.getSocketFactory())
							.retryOnConnectionFailure(true)
							.build();
					response = executeGet(url, headers, tlsClient);
				} catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException | KeyManagementException e) {
					// 空のレスポンスとして扱う
				} finally {
					if (response.equals("")) {
						response = "ret=TRUST NG";
					}
					listener.onResponse(response);
				}
			}
		});
	}

	/**
	 * Picks the upload from which links are present: app1 alone takes the device-specific path,
	 * all three go as one plain HTTP multipart without checkBoxApp1, and any other mix calls
	 * onError.
	 */
	public final void requestApps(final Context context, final Uri.Builder uriBuilder,
								  final DeviceListListener deviceListListener,
								  final HashMap<String, String> headers,
								  Map<String, String> appLinks, RequestInfo info) {
		this.context = context;

		final String app1 = appLinks.get("app1");
		final String app2 = appLinks.get("app2");
		final String wlan = appLinks.get("wlan");
		if (app1 != null && app2 == null && wlan == null) {
			boolean isMarvell = false;
			boolean isRealtek = false;
			// info must be a DeviceNode; otherwise the cast fails and the listener gets
			// "ret=EXCEPTION" at once.
			try { // hack
				final DeviceNode deviceNode = (DeviceNode) info;
				if (WirelessType.MarvellWireless == deviceNode.config.moduleType) {
					isMarvell = true;
				} else if (WirelessType.RealtekWireless == deviceNode.config.moduleType) {
					isRealtek = true;
				}
				// A Marvell device in demo mode switches to HTTPS and passes its file to
				// TlsRetryTask on the multipart executor.
				if (isMarvell && deviceNode.config.demoMode) {
					uriBuilder.scheme("https");
					final String url = uriBuilder.build().toString();
					singleExecutor.execute(new TlsRetryTask(this, app1, url, headers, deviceListListener));
					return;
				}
			} catch (final ClassCastException e) {
				deviceListListener.onResponse("ret=EXCEPTION");
				return;
			}
			uriBuilder.scheme("http");
			String url = uriBuilder.build().toString();
			// checkBoxApp1 is sent for Realtek and for Marvell outside demo mode, and left out for
			// any other module type.
			if (isRealtek) {
				runMultipart(url, headers, deviceListListener, true, app1);
			} else {
				runMultipart(url, headers, deviceListListener, isMarvell, app1);
			}
			return;
		}
		if (app1 != null && app2 != null && wlan != null) {
			uriBuilder.scheme("http");
			String url = uriBuilder.build().toString();
			runMultipart(url, headers, deviceListListener, false, app1, app2,
					wlan);
			return;
		}
		deviceListListener.onError("ret=EXCEPTION");
	}

	/**
	 * The listed service names (matched from index 2, as in releaseHost) and the host named by the
	 * dknetlib.server property go to the shared pool, using the scheme from dknetlib.serverScheme,
	 * or https when that property is unset. Any other host gets its own executor on first use.
	 */
	public final void requestUrl(final String host, final Uri.Builder uriBuilder,
								 final DeviceListListener deviceListListener,
								 final HashMap<String, String> headers,
								 RequestInfo info) {
		final String urlString = uriBuilder.toString();
		if (urlString.startsWith("service-a.example", 2)
				|| urlString.startsWith("service-b.example", 2)
				|| urlString.startsWith("service-c.example", 2)
				|| urlString.startsWith("service-d.example", 2)
				|| urlString.startsWith("service-e.example", 2)
				|| urlString.startsWith("service-f.example", 2)
				|| System.getProperty("dknetlib.server", "").equals(host)) {
			uriBuilder.scheme(System.getProperty("dknetlib.serverScheme", "https"));
			String url = uriBuilder.build().toString();
			runAsync(url, headers, deviceListListener);
			return;
		}
		if (!executors.containsKey(host)) {
			ExecutorService executor = Executors.newSingleThreadExecutor();
			executors.put(host, executor);
		}
		// The executor entry is added before the cast, so it remains even when info is not a
		// DeviceNode.
		try { // hack
			final DeviceNode deviceNode = (DeviceNode) info;
			if (WirelessType.MarvellWireless == deviceNode.config.moduleType &&
					deviceNode.config.demoMode) {
				uriBuilder.scheme("https");
				String url = uriBuilder.build().toString();
				runWithTrust(host, url, headers, deviceListListener);
			} else {
				uriBuilder.scheme("http");
				String url = uriBuilder.build().toString();
				runOnHost(host, url, headers, deviceListListener);
			}
		} catch (final ClassCastException e) {
			deviceListListener.onResponse("ret=EXCEPTION");
		}
	}

	/**
	 * Uses a new client on each call and sends the X-Peldarel-UID value from map as a header. A
	 * 200 reply with body "a=1" gives "ret=OK,http_post_body=a=1"; a 403 starts with "ret=AUTH NG"
	 * and other codes with "ret=NG". A null body or an IOException leaves the result empty, so
	 * finally reports "ret=EXCEPTION".
	 */
	public final void postForm(final String url, final DeviceListListener deviceListListener,
							   final Map<String, String> map, final Map<String, String> params) {
		threadPool.execute(new Runnable() {
			@Override
			public void run() {
				StringBuilder response = new StringBuilder();
				try {
					OkHttpClient plainClient = new OkHttpClient.Builder()
							.connectTimeout(100000, TimeUnit.MILLISECONDS)
							.readTimeout(100000, TimeUnit.MILLISECONDS)
							.writeTimeout(100000, TimeUnit.MILLISECONDS)
							.retryOnConnectionFailure(true)
							.build();
					String uri = url;
					String uid = map.get("X-Peldarel-UID");
					String body = HttpClientHolder.encodeForm(params);
					RequestBody requestBody = RequestBody.create(MediaType
							.parse("application/x-www-form-urlencoded"), body);
					Request request = new Request.Builder().url(uri)
							.addHeader("Content-Type",
									"application/x-www-form-urlencoded")
							.addHeader("X-Peldarel-UID", uid).post(requestBody)
							.build();
					Response res = plainClient.newCall(request).execute();
					ResponseBody resBody = res.body();
					if (resBody == null) {
						return;
					}
					response.append(res.code() == HttpURLConnection.HTTP_OK ? "ret=OK" :
							(res.code() == HttpURLConnection.HTTP_FORBIDDEN ?
							"ret=AUTH NG" : "ret=NG"));
					response.append(",");
					response.append("http_post_body").append("=");
					response.append(resBody.string());
				} catch (javax.net.ssl.SSLException e) {
					response.append("ret=TRUST NG");
				} catch (IOException e) {
					// 空のレスポンスとして扱う
				} finally {
					if (response.toString().isEmpty()) {
						response.append("ret=EXCEPTION");
					}
					deviceListListener.onResponse(response.toString());
				}
			}
		});
	}
}
