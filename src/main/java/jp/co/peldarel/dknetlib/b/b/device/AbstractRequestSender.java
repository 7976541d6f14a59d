/*
 * Builds and dispatches HTTP requests for device and server nodes. send and sendPlain take the
 * host from the request's "Host" header, have buildUri assemble the path and query and
 * buildHeaders the identity and bearer headers, then hand everything with the caller's listener to
 * client. Both builders read the DeviceSession instance at call time, so they see the same session
 * state.
 */
package jp.co.peldarel.dknetlib.b.b.device;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.info.ResponseCallback;
import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.dknetlib.convert.ModeHolder;
import jp.co.peldarel.dknetlib.convert.ServerNode;

public abstract class AbstractRequestSender implements DeviceListListener {
    protected HttpRequester client;
    protected ResponseCallback target;

    public AbstractRequestSender() {
        if (this.client == null) {
            this.client = HttpRequester.getInstance();
        }
    }

    /**
     * Sets the authority from the "Host" header and the path to urlAction, then adds query
     * parameters; it builds its own copy of the headers only to decide which parameters go into
     * the query.
     */
    private static Uri.Builder buildUri(RequestInfo requestInfo, String urlAction, ModeHolder mode) {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.encodedAuthority((String) requestInfo.getHeaders().get("Host"));
        uriBuilder.path(urlAction);
        DeviceSession ds = DeviceSession.getInstance();
        HashMap<String, String> headers = new HashMap<>();
        headers.put(usesUserId(requestInfo) ? "X-Peldarel-UID" : "X-Peldarel-uuid", ds.uuid.replaceAll("-", ""));
        if (ds.isSessionActive() && ds.getLoginInfo().hasConnection()) {
            headers.put("Authentication", "bearer " + ds.getLoginInfo().connection.address.value);
        }
        Map<String, String> requestParams = requestInfo.getParams();
        if (requestParams != null) {
            // With an active session that has a connection and a "port" parameter present, port is
            // the only request parameter put in the query and all others are dropped.
            if (headers.containsKey("Authentication") && requestParams.containsKey("port")) {
                uriBuilder.appendQueryParameter("port", requestParams.get("port"));
            } else {
                for (Map.Entry<String, String> param : requestParams.entrySet()) {
                    // A non-empty "lpw" value is always appended; any other parameter, or an empty
                    // "lpw", is appended only for a read-only DeviceNode or a ServerNode, so a
                    // writable DeviceNode with {a=1, lpw=x} gets just lpw=x.
                    if (!param.getKey().equals("lpw") || param.getValue().isEmpty()) {
                        if ((requestInfo instanceof DeviceNode) && ((DeviceNode) requestInfo).config.readOnly) {
                            uriBuilder.appendQueryParameter(param.getKey(), param.getValue());
                        }
                        if (requestInfo instanceof ServerNode) {
                            uriBuilder.appendQueryParameter(param.getKey(), param.getValue());
                        }
                    } else {
                        uriBuilder.appendQueryParameter(param.getKey(), param.getValue());
                    }
                }
            }
        }
        // Values from the mode's result are appended after the request parameters, so a key
        // present in both can appear twice in the query.
        if (!(mode == null || mode.result == null)) {
            for (Map.Entry<String, String> extra : mode.result.getValues().entrySet()) {
                uriBuilder.appendQueryParameter(extra.getKey(), extra.getValue());
            }
        }
        return uriBuilder;
    }

    /**
     * The device uuid is sent with its dashes removed, under the header name chosen by usesUserId.
     */
    private static HashMap<String, String> buildHeaders(RequestInfo requestInfo) {
        DeviceSession ds = DeviceSession.getInstance();
        HashMap<String, String> headers = new HashMap<>();
        headers.put(usesUserId(requestInfo) ? "X-Peldarel-UID" : "X-Peldarel-uuid", ds.uuid.replaceAll("-", ""));
        if (ds.isSessionActive() && ds.getLoginInfo().hasConnection()) {
            headers.put("Authentication", "bearer " + ds.getLoginInfo().connection.address.value);
        }
        return headers;
    }

    /**
     * A read-only DeviceNode or any ServerNode is identified by "X-Peldarel-UID". Every other
     * request uses "X-Peldarel-uuid".
     */
    private static boolean usesUserId(RequestInfo requestInfo) {
        if (requestInfo instanceof DeviceNode) {
            return ((DeviceNode) requestInfo).config.readOnly;
        }
        return requestInfo instanceof ServerNode;
    }

    /**
     * Splits "a=1,b=2,c" into {a=1, b=2}: entries without "=" are skipped, "k=" keeps an empty
     * value because of the -1 limit, text after a second "=" is dropped, and a repeated key keeps
     * its last value.
     */
    protected HashMap parseParams(String rawParams) {
        HashMap<String, String> params = new HashMap<>();
        String[] rawParamList = rawParams.split(",");
        for (String rawParam : rawParamList) {
            String[] keyVal = rawParam.split("=", -1);
            if (keyVal.length >= 2) {
                params.put(keyVal[0], keyVal[1]);
            }
        }
        return params;
    }

    /**
     * The host string sets the URI authority in buildUri and is also passed to requestUrl on its
     * own; sendPlain runs the same steps.
     */
    public final void send(RequestInfo requestInfo, String urlAction, ModeHolder mode, DeviceListListener listener) {
        String host = (String) requestInfo.getHeaders().get("Host");
        Uri.Builder uriBuilder = buildUri(requestInfo, urlAction, mode);
        HashMap<String, String> headers = buildHeaders(requestInfo);
        uriBuilder.toString();
        this.client.requestUrl(host, uriBuilder, listener, headers, requestInfo);
    }

    public final void sendPlain(RequestInfo requestInfo, String urlAction, ModeHolder mode, DeviceListListener listener) {
        String host = (String) requestInfo.getHeaders().get("Host");
        Uri.Builder uriBuilder = buildUri(requestInfo, urlAction, mode);
        HashMap<String, String> headers = buildHeaders(requestInfo);
        uriBuilder.toString();
        this.client.requestUrl(host, uriBuilder, listener, headers, requestInfo);
    }
}
