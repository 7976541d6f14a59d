/*
 * Talks to the server's /common login, token refresh and revoke endpoints. Each URL is built from
 * a system-property scheme and ServerEndpoint's host, headers come from the DeviceSession, and a
 * form is posted through the inherited client with this instance as listener. The callback and
 * controller are set once in the constructor, so one instance serves all three calls. Replies and
 * errors both run through parseParams, which expands an http_post_body entry through
 * OAuthResponseParser, then through toResult, which turns an NG reply into its error code, and
 * finally reach the callback through onFailure.
 */
package jp.co.peldarel.dknetlib.common.settings;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import jp.co.peldarel.dknetlib.ServerEndpoint;
import jp.co.peldarel.dknetlib.convert.ModeHolder;
import jp.co.peldarel.dknetlib.convert.ResponseHandler;
import jp.co.peldarel.dknetlib.convert.SettingStore;
import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.util.OAuthResponseParser;
import jp.co.peldarel.dknetlib.b.b.device.AbstractRequestSender;

/** ログイン、トークン更新 クライアント */

public class AuthClient extends AbstractRequestSender {

    /**
     * Controller handed back with every result; it is not used to build the URL, which comes from
     * ServerEndpoint instead.
     */
    private RequestInfo connection;

    /**
     * Keeps the callback from holder and the controller for later replies; holder must not be
     * null, since its callback is read here.
     */
    public AuthClient( RequestInfo controller, ModeHolder holder ){
        this.target = holder.callback;
        this.connection = controller;
    }

    /**
     * Every result, success or error, is handed over through onFailure; with no callback set the
     * result is dropped without notice.
     */
    private void deliver(ResponseHandler handler) {
        if (target != null) {
            target.onFailure(connection, handler);
        }
    }

    /**
     * Returns an empty map when no DeviceSession exists, so the post then goes out without even
     * the Content-Type header.
     */
    private static Map<String, String> buildHeaders() {
        Map<String, String> heads = new HashMap<>();

        DeviceSession se = DeviceSession.getInstance();
        if (se == null) {
            return heads;
        }

        heads.put("Content-Type", "application/x-www-form-urlencoded");

        AuthClient.class.getSimpleName();
        new StringBuilder("/common/login UUID : ").append(se.uuid);
        // UUIDをヘッダーにセット('-'を削除)
        heads.put("X-Peldarel-UID", se.uuid.replaceAll("-",""));

        return heads;
    }

    /** リクエスト結果(POSTレスポンスは共通) */
    private ResponseHandler toResult(String response) {
        // Builds one handler for both the reply and the error path.
        HashMap<String, String> params = parseParams(response);
        SettingStore store = new SettingStore();
        ResponseHandler handler = new ResponseHandler();

        // Example: the reply "ret=NG,error=E1" parses to ret=NG and error=E1, so ret becomes E1
        // and the status is set to E1; an NG reply without error keeps ret=NG. setStatus is called
        // only for NG replies.
        if (params.containsKey("ret") && params.get("ret").equals("NG")) {
            if (params.containsKey("error")) {
                params.put("ret", params.get("error"));
            } else {
                params.put("ret", "NG");
            }
            handler.setStatus(params.get("ret"));
        }

        // Runs after the rewrite, so handleResponse sees the substituted ret value.
        handler.handleResponse(params);

        // A new SettingStore per reply, filled with every parsed entry including any token fields,
        // is attached as the callback data.
        store.setValues(params);
        handler.setCallback(store);
        return handler;
    }

    /*
     * 基準のURL(SchemeとAuthority)を作成する
     */
    private static Uri.Builder buildUri(String what) {
        Uri.Builder builder = new Uri.Builder();
        // The scheme can be overridden with the dknetlib.serverScheme system property; without it
        // https is used.
        builder.scheme(System.getProperty("dknetlib.serverScheme", "https"));
        // The host string is taken as already encoded, so it is not escaped again.
        builder.encodedAuthority(ServerEndpoint.getHost());
        builder.path(what);

        return builder;
    }

    @Override
    public final HashMap<String, String> parseParams(String response) {
        HashMap<String, String> ret = new HashMap<>();
        // Splits at the first comma only, so at most two entries come out and the second chunk
        // keeps any later commas. Chunks without '=' are skipped, and a value runs to the end of
        // its chunk, so a token body keeps its own '='.
        String[] responses = response.split(",", 2);
        for (String res : responses) {
            String[] keyValue = res.split("=", 2);
            if (keyValue.length < 2) {
                continue;
            }

            // http_post_body はトークン応答として展開する
            if(keyValue[0].equals( "http_post_body")){
                // A token body is replaced by the entries OAuthResponseParser returns, so those
                // keys sit beside ret in one map and can overwrite a key of the same name put
                // earlier.
                ret.putAll( OAuthResponseParser.parseTokenResponse(keyValue[1]) );
            }else{
                ret.put(keyValue[0], keyValue[1]);
            }
        }

        return ret;
    }

    /** トークンを無効にする */
    final public void revokeToken() {
        // for UUID
        Map<String, String> heads = buildHeaders();
        Uri.Builder builder = buildUri("/common/revoke");
        // Posts an empty form; the result still arrives through onResponse or onError and then
        // onFailure.
        client.postForm( builder.toString(), this,heads, new HashMap<>());
    }

    /** ログイン */
    final public void login( ModeHolder holder ) {
        Uri.Builder builder = buildUri( "/common/login");
        Map<String, String> heads = buildHeaders();
        // Values of holder.result; only id, spw and demoreg are read from them.
        Map<String, String> params = holder.result.getValues();
        // /common/login の共通パラメータ
        Map<String,String> aparams = new HashMap<>();
        aparams.put("grant_type", "password");
        aparams.put("scope", "smart_app");

        Object name = params.get("id");
        // A missing or non-String id is sent as an empty username; spw is handled the same way for
        // password.
        aparams.put("username",  ((name instanceof String) ? name.toString() : ""));

        Object pass = params.get("spw");
        aparams.put("password",  ((pass instanceof String) ? pass.toString() : ""));

        // isdemoreg
        if( params.containsKey("demoreg")  ){
            // demoreg is forwarded only when the key is present, converted with toString, so any
            // value type is accepted.
            aparams.put("demoreg", params.get("demoreg").toString());
        }

        client.postForm(builder.toString(), this, heads, aparams);
    }

    /** トークンのリフレッシュ */
    final public void refreshToken() {
        Uri.Builder builder = buildUri("/common/token_refresh");
        Map<String, String> heads = buildHeaders();

        Map<String,String> aparams = new HashMap<>();
        aparams.put("grant_type", "refresh_token");

        // Without a session there is no refresh token, so a synthetic ret=EXCEPTION reply is run
        // through onError and the callback gets ret=EXCEPTION through onFailure without any
        // network call.
        DeviceSession se = DeviceSession.getInstance();
        if (se == null) {
            onError("ret=EXCEPTION");
            return;
        }
        // Reads the stored token through the session's login info; each link in that chain must be
        // set.
        aparams.put("refresh_token", se.getLoginInfo().connection.token.value);

        client.postForm(builder.toString(), this, heads, aparams);
    }


    /**
     * Reply and error run the same two steps, so the callback can tell them apart only by the
     * handler's contents.
     */
    @Override
    final public void onResponse(String response) {
        // 全てのレスポンス
        ResponseHandler handler = toResult(response);

        deliver(handler);
    }

    @Override
    final public void onError(String response) {
        // 全てのレスポンス
        ResponseHandler handler = toResult(response);

        deliver(handler);
    }
}
