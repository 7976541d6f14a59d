/*
 * Uploads one asset file over HTTPS as a multipart POST and is run by HttpRequester on its
 * single-thread multipart executor. The client is built on the first run, trusts only the CA
 * certificate read from assets, and is kept in HttpClientHolder.retryClient, apart from the GET
 * client, so later runs reuse it. The file body comes from the requester's buildAssetBody, so the
 * requester's context must already be set. The outcome, a body text or a "ret=..." status, goes to
 * the listener through one onResponse call in finally.
 */
package jp.co.peldarel.dknetlib.b.b.device;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.util.HttpClientHolder;
import jp.co.peldarel.dknetlib.util.KeyStoreLoader;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

/**
 * HTTPSでassetのアプリファイルをmultipart送信するTaskクラス。
 */
final class TlsRetryTask implements Runnable {
    /**
     * HttpRequester
     */
    final HttpRequester requester;

    /**
     * URL
     */
    final String url;

    /**
     * HTTPヘッダー
     */
    final HashMap headers;

    /**
     * DeviceListListener
     */
    final DeviceListListener listener;

    /**
     * checkBoxApp1を付けるならtrue
     */
    final boolean multipart;

    /**
     * 送信するassetファイルのパス
     */
    final String appFile;

    /**
     * multipart is always set to true, so every run sends the empty checkBoxApp1 field.
     */
    TlsRetryTask(HttpRequester requester, String appFile, String url, HashMap headers, DeviceListListener listener) {
        this.requester = requester;
        this.multipart = true;
        this.appFile = appFile;
        this.url = url;
        this.headers = headers;
        this.listener = listener;
    }

    /**
     * Uses HttpRequester's boundary so the body matches the Content-Type that executePost sets,
     * and names the single file part "app1" after appNames[0].
     */
    @Override
    public void run() {
        String response = "";
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        try {
            MediaType mediaType = MediaType
                    .parse("application/octet-stream");
            MultipartBody.Builder multiBuilder = new MultipartBody.Builder(
                    HttpRequester.boundary).setType(MultipartBody.FORM);
            if (this.multipart) {
                multiBuilder.addFormDataPart("checkBoxApp1", "");
            }

            // アプリケーション：App1
            multiBuilder
                    .addPart(
                            Headers.of(
                                    "Content-Disposition",
                                    "form-data; name=\""
                                            + HttpRequester.appNames[0]
                                            .toLowerCase()
                                            + "\"; filename=\""
                                            + appFile
                                            .substring(appFile
                                                    .lastIndexOf("/") + 1)
                                            + "\"",
                                    "Content-Transfer-Encoding",
                                    "binary"),
                            requester.buildAssetBody(mediaType, appFile));
            RequestBody requestBody = multiBuilder.build();
            if (HttpClientHolder.retryClient != null) {
                response = HttpRequester.executePost(url, headers,
                        HttpClientHolder.retryClient, requestBody);
                return;
            } else {
                KeyStore localTrustStore = KeyStoreLoader
                        .loadKeyStore("PKCS12");
                InputStream in = null;
                X509Certificate cert = null;
                in = DeviceSession
                        .getInstance()
                        .context
                        .getResources()
                        .getAssets()
                        .open("ca.daikindev.com.crt");
                // The stream is closed in finally, so it is released even when the certificate
                // cannot be parsed.
                try {
                    CertificateFactory factory = CertificateFactory
                            .getInstance("X509");
                    cert = (X509Certificate) factory
                            .generateCertificate(in);
                } finally {
                    in.close();
                }
                localTrustStore.setCertificateEntry(cert
                        .getSubjectDN().getName(), cert);
                // The verifier returns true for every host name, so only the certificate chain
                // check against the asset CA applies.
                builder.hostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname,
                                          SSLSession session) {
                        return true;
                    }
                });
                TrustManagerFactory tmf = TrustManagerFactory
                        .getInstance(TrustManagerFactory
                                .getDefaultAlgorithm());
                tmf.init(localTrustStore);
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, tmf.getTrustManagers(),
                        new SecureRandom());
                OkHttpClient retryClient = HttpClientHolder.retryClient = builder
                        .connectTimeout(100000,
                                TimeUnit.MILLISECONDS)
                        .readTimeout(100000,
                                TimeUnit.MILLISECONDS)
                        .writeTimeout(100000,
                                TimeUnit.MILLISECONDS)
                        .sslSocketFactory(
                                context.getSocketFactory())
                        .retryOnConnectionFailure(true)
                        .build();
                response = HttpRequester.executePost(
                        this.url, this.headers,
                        retryClient, requestBody);
            }
        } catch (KeyStoreException | NoSuchAlgorithmException
                | CertificateException | IOException | KeyManagementException |
                IllegalArgumentException e) {
            // 空のレスポンスとして扱う
        } finally {
            // Any caught failure, IllegalArgumentException included, leaves the result empty and
            // is reported as "ret=TRUST NG"; unlike runMultipart, a body containing "rsc":2000 is
            // passed on unchanged.
            if (response.equals("")) {
                response = "ret=TRUST NG";
            }
            listener.onResponse(response);
        }
    }
}
