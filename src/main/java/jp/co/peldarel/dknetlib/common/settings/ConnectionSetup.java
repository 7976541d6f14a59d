/*
 * Runs account and connection setup as chains of asynchronous requests. Each step builds a
 * Message2 of string parameters inside a new ModeHolder, and its callback stores a returned value
 * in the shared account, tempKey or interval fields before it starts the next step. connect reads
 * the remote method, gets spw either with the stored apw or through a one-time key and an added
 * account, then requests a port, sets the account and sends the polling method. connectHomeOnly
 * reads the remote method, sends the home only method, gets spw and erases with the port from
 * settings. At most steps a non-OK status goes to the caller's callback and ends the chain, and
 * two static methods send single password requests on the session stored by the latest
 * construction.
 */
package jp.co.peldarel.dknetlib.common.settings;

import java.util.HashMap;
import java.util.Map;

import jp.co.peldarel.dknetlib.convert.ModeHolder;
import jp.co.peldarel.dknetlib.info.RequestHolder;
import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.info.ResponseCallback;
import jp.co.peldarel.dknetlib.info.ResponseEnvelope;
import jp.co.peldarel.dknetlib.info.impl.Message2;
import jp.co.peldarel.dknetlib.info.impl.OutOfHomeMessage;
import jp.co.peldarel.dknetlib.info.impl.ResultCode;

/**
 * Holds the state of one setup run, which the chain steps read and write across callbacks, so a
 * second connect or connectHomeOnly on the same instance while a chain is running shares these
 * fields with it.
 */
public final class ConnectionSetup {

    /**
     * Session passed to connect or connectHomeOnly; getRemoteMethod, requestSetAccount and
     * sendRemoteMethod send on it, while the other steps send on server.
     */
    RequestInfo session;
    /**
     * Caller's holder: its result values are read as settings, and its callback receives the final
     * response or the first non-OK status.
     */
    RequestHolder context;
    private HashMap<String, String> settings;
    /**
     * Carries the chain's values: firstValue is the id, secondValue spw, thirdValue apw (sent as
     * pw by requestSetAccount) and fourthValue the port.
     */
    OutOfHomeMessage account = new OutOfHomeMessage();
    /**
     * One-time key from requestOneTimeKey, read only by requestAddAccount.
     */
    String tempKey;
    /**
     * Method name sent by sendRemoteMethod: polling from connect or home only from
     * connectHomeOnly.
     */
    String mode;
    /**
     * Notice intervals read by getRemoteMethod and sent back unchanged by sendRemoteMethod.
     */
    String noticeIp;
    String noticeSync;
    /**
     * This is static, so every construction replaces it for all instances. Only the static
     * sendAccountInfo and changePassword send on it; the chain steps send on their own server.
     */
    static RequestInfo sharedSession;
    /**
     * Session given to the constructor; requestPassword, requestOneTimeKey, requestAddAccount,
     * requestPort and requestErase send on it.
     */
    RequestInfo server;
    /**
     * Held only around the write of sharedSession in the constructor.
     */
    private static final Object lock = new Object();

    public ConnectionSetup(RequestInfo session) {
        // The given session becomes server for this instance's chain steps.
        server = session;
        synchronized (lock) {
            sharedSession = session;
        }
    }

    /**
     * セッションのパラメータ（id, apw）でパスワードを要求します。
     *
     * @param session
     *     パラメータを持つセッションを設定します。
     * @param context
     *     パラメータとコールバックを設定します。<br>
     *
     */
    public static void sendAccountInfo(RequestInfo session, RequestHolder context) {

        ChangePasswordRequest aCon = new ChangePasswordRequest();
        // The cast needs getParams to return a HashMap at runtime, or a ClassCastException is
        // thrown; the session argument only supplies these params, since the request goes out on
        // sharedSession.
        HashMap<String, String> settings = (HashMap<String, String>) session.getParams();
        HashMap<String, String> values = new HashMap<String, String>();
        // With null params the holder still gets an empty map, and the request is still sent.
        if (settings != null) {
            values.put("id", settings.get("id"));
            values.put("apw", settings.get("apw"));
        }
        // Replaces the holder's result values, so no other entries it held are sent.
        context.getResult().setValues(values);
        // context must be a ModeHolder at runtime for this cast to succeed.
        aCon.getPassword(sharedSession, (ModeHolder) context);
    }

    /**
     * パスワードを変更します。
     *
     * @param session
     *     パラメータを持つセッションを設定します。
     * @param context
     *     パラメータとコールバックを設定します。<br>
     *
     */
    public static void changePassword(RequestInfo session, RequestHolder context) {

        ChangePasswordRequest aCon = new ChangePasswordRequest();
        HashMap<String, String> settings = (HashMap<String, String>) session.getParams();
        // Read before setValues below replaces the map, because spw and new_pw come from these
        // values while id comes from the session params.
        HashMap<String, String> oldValues = context.getResult().getValues();
        HashMap<String, String> values = new HashMap<String, String>();
        // If either map is null the request carries an empty map.
        if (settings != null && oldValues != null) {
            values.put("id", settings.get("id"));
            values.put("spw", oldValues.get("spw"));
            values.put("new_pw", oldValues.get("new_pw"));
        }
        context.getResult().setValues(values);
        aCon.changePassword(sharedSession, (ModeHolder) context);
    }

    // 通信方式と通知間隔を設定します。
    static void sendRemoteMethod(ConnectionSetup setup, ResponseCallback callback) {
        // Sends the chosen method with both notice intervals; the response goes to the given
        // callback, which is the caller's own at the end of connect and cbCurrent in
        // connectHomeOnly.
        RemoteMethodRequest aCon = new RemoteMethodRequest();
        ModeHolder context = new ModeHolder();
        context.callback = callback;

        Message2 message = new Message2();
        HashMap<String, String> params = new HashMap<String, String>();
        // Each key is put into params and also passed to addValue, the same pattern every step
        // here follows.
        params.put("method", setup.mode);
        context.addValue("method");
        params.put("notice_ip_int", setup.noticeIp);
        context.addValue("notice_ip_int");
        params.put("notice_sync_int", setup.noticeSync);
        context.addValue("notice_sync_int");
        message.setValues(params);
        context.result = message;

        // Sent on setup.session, the session from connect or connectHomeOnly, not on server.
        aCon.setRemoteMethod(setup.session, context);
    }

    // flag が true ならポート割り当てへ、false なら EraseDevice へ進みます。
    static void requestPassword(ConnectionSetup setup, boolean flag) {
        ChangePasswordRequest aCon = new ChangePasswordRequest();
        ModeHolder context = new ModeHolder();
        // Sends account.firstValue as id and account.thirdValue as apw. On OK, the callback
        // stores the returned spw in account.secondValue before either next step reads it.
        // Callback for getPassword. On OK the returned spw becomes account.secondValue, which
        // both next steps send. flag chooses requestPort for connect or requestErase for
        // connectHomeOnly.
        context.callback = new ResponseCallback() {

            final ConnectionSetup outer = setup;

            @Override
            public void onSuccess(RequestInfo session, ResponseEnvelope response) {
                if (response.getStatus() == ResultCode.OK) {
                    Map<String, String> returns = response.getResult().getValues();
                    outer.account.secondValue = returns.get("spw");
                    if (flag) {
                        ConnectionSetup.requestPort(outer);
                        return;
                    }
                    ConnectionSetup.requestErase(outer);
                    return;
                }
                // Any non-OK status goes to the caller's onSuccess and the chain stops here.
                outer.context.getCallback().onSuccess(session, response);
            }

            @Override
            public void onFailure(RequestInfo session, ResponseEnvelope response) {
            }

        };

        Message2 message = new Message2();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("id", setup.account.firstValue);
        context.addValue("id");
        params.put("apw", setup.account.thirdValue);
        context.addValue("apw");
        message.setValues(params);
        context.result = message;

        aCon.getPassword(setup.server, context);
    }

    /**
     * Used by connect when settings has no apw: fetches a key for the id and, on OK, runs
     * requestAddAccount; any other status goes to the caller's onSuccess.
     */
    static void requestOneTimeKey(ConnectionSetup setup) {
        OneTimeKey aConOneKey = new OneTimeKey();
        ModeHolder context = new ModeHolder();
        context.callback = new ResponseCallback() {

            final ConnectionSetup outer = setup;

            @Override
            public void onSuccess(RequestInfo session, ResponseEnvelope response) {
                if (response.getStatus() == ResultCode.OK) {
                    new StringBuilder("Result : ").append(response.getStatus());
                    Map<String, String> returns = response.getResult().getValues();
                    // Stored before requestAddAccount runs, because that step sends it as
                    // temp_key.
                    outer.tempKey = returns.get("key");
                    ConnectionSetup.requestAddAccount(outer);
                    return;
                }
                outer.context.getCallback().onSuccess(session, response);
            }

            @Override
            public void onFailure(RequestInfo session, ResponseEnvelope response) {
            }

        };

        Message2 message = new Message2();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("id", setup.account.firstValue);
        context.addValue("id");
        message.setValues(params);
        context.result = message;

        aConOneKey.start(setup.server, context);
    }

    /**
     * Needs tempKey from requestOneTimeKey. The returned apw becomes account.thirdValue, which
     * requestSetAccount later sends as pw.
     */
    static void requestAddAccount(ConnectionSetup setup) {
        SetAccountRequest aCon = new SetAccountRequest();
        ModeHolder context = new ModeHolder();
        // Callback for add account. On OK the returned apw replaces account.thirdValue, which
        // requestSetAccount later sends as pw, and then requestPort runs.
        context.callback = new ResponseCallback() {

            final ConnectionSetup outer = setup;

            @Override
            public void onSuccess(RequestInfo session, ResponseEnvelope response) {
                if (response.getStatus() == ResultCode.OK) {
                    new StringBuilder("Result : ").append(response.getStatus());
                    Map<String, String> returns = response.getResult().getValues();
                    outer.account.thirdValue = returns.get("apw");
                    ConnectionSetup.requestPort(outer);
                    return;
                }
                // A non-OK status goes to the caller's onSuccess, ending the chain.
                outer.context.getCallback().onSuccess(session, response);
            }

            @Override
            public void onFailure(RequestInfo session, ResponseEnvelope response) {
            }

        };

        Message2 message = new Message2();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("id", setup.account.firstValue);
        context.addValue("id");
        // On the path through requestOneTimeKey, secondValue is only ever set from the spw entry
        // of settings.
        params.put("spw", setup.account.secondValue);
        context.addValue("spw");
        params.put("temp_key", setup.tempKey);
        context.addValue("temp_key");
        message.setValues(params);
        context.result = message;

        aCon.addAccount(setup.server, context);
    }

    /**
     * Needs account.secondValue, taken from settings or from requestPassword. The assigned port is
     * stored in account.fourthValue.
     */
    static void requestPort(ConnectionSetup setup) {
        PortAssignRequest aCon = new PortAssignRequest();
        ModeHolder context = new ModeHolder();
        // Callback for port assignment. On OK the returned port goes to account.fourthValue, sent
        // as port by requestSetAccount; any other status ends the chain at the caller.
        context.callback = new ResponseCallback() {

            final ConnectionSetup outer = setup;

            @Override
            public void onSuccess(RequestInfo session, ResponseEnvelope response) {
                if (response.getStatus() == ResultCode.OK) {
                    Map<String, String> returns = response.getResult().getValues();
                    outer.account.fourthValue = returns.get("port");
                    ConnectionSetup.requestSetAccount(outer);
                    return;
                }
                outer.context.getCallback().onSuccess(session, response);
            }

            @Override
            public void onFailure(RequestInfo session, ResponseEnvelope response) {
            }

        };

        Message2 message = new Message2();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("id", setup.account.firstValue);
        context.addValue("id");
        params.put("spw", setup.account.secondValue);
        context.addValue("spw");
        message.setValues(params);
        context.result = message;

        aCon.requestPortAssign(setup.server, context);
    }

    /**
     * Last account step of connect: pw is account.thirdValue, which is the settings apw or the apw
     * from requestAddAccount, and port is the value stored by requestPort.
     */
    static void requestSetAccount(ConnectionSetup setup) {
        SetAccountRequest aCon = new SetAccountRequest();
        ModeHolder context = new ModeHolder();
        context.callback = new ResponseCallback() {

            final ConnectionSetup outer = setup;

            // Does nothing; the next step runs from onFailure below.
            @Override
            public void onSuccess(RequestInfo session, ResponseEnvelope response) {
            }

            @Override
            public void onFailure(RequestInfo session, ResponseEnvelope response) {
                // An OK status here sends the polling method, and the caller's callback receives
                // that final response; any other status goes to the caller's onFailure.
                if (response.getStatus() == ResultCode.OK) {
                    ConnectionSetup.sendRemoteMethod(outer, outer.context.getCallback());
                    return;
                }
                outer.context.getCallback().onFailure(session, response);
            }

        };

        Message2 message = new Message2();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("id", setup.account.firstValue);
        context.addValue("id");
        params.put("pw", setup.account.thirdValue);
        context.addValue("pw");
        params.put("port", setup.account.fourthValue);
        context.addValue("port");
        message.setValues(params);
        context.result = message;

        // Sent on session, unlike the earlier steps that use server.
        aCon.setAccount(setup.session, context);
    }

    /**
     * Last step of connectHomeOnly; the caller's callback is installed directly, so the erase
     * response reaches it with no further status check.
     */
    static void requestErase(ConnectionSetup setup) {
        EraseDevice aCon = new EraseDevice();
        ModeHolder context = new ModeHolder();
        context.callback = setup.context.getCallback();

        Message2 message = new Message2();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("id", setup.account.firstValue);
        context.addValue("id");
        params.put("spw", setup.account.secondValue);
        context.addValue("spw");
        // port is the settings value set by connectHomeOnly, since this path never calls
        // requestPort.
        params.put("port", setup.account.fourthValue);
        context.addValue("port");
        message.setValues(params);
        context.result = message;

        aCon.start(setup.server, context);
    }

    /**
     * 通信接続設定します。
     *
     * @param session
     *     セッションを設定します。
     * @param context
     *     パラメータとコールバックを設定します。<br>
     *
     */
    public final void connect(RequestInfo session, RequestHolder context) {
        // Kept in fields so the callbacks and later steps can reach them after this method
        // returns.
        this.session = session;
        this.context = context;
        settings = context.getResult().getValues();

        // Cleared first, then filled only from this call's settings, with apw and spw copied only
        // when present.
        account.clear();

        // アカウントIDを設定します。
        account.firstValue = settings.get("id");

        // Which key exists decides the path: with apw, spw is fetched by requestPassword; without
        // it, requestAddAccount sends any spw copied here.
        if (this.settings.containsKey("apw")) {
            account.thirdValue = settings.get("apw");
        }
        if (this.settings.containsKey("spw")) {
            account.secondValue = settings.get("spw");
        }

        RemoteMethodRequest aCon = new RemoteMethodRequest();
        ModeHolder mContext = new ModeHolder();
        mContext.callback = new ResponseCallback() {

            @Override
            public void onSuccess(RequestInfo inSession, ResponseEnvelope inResponse) {
                if (inResponse.getStatus() == ResultCode.OK) {
                    Map<String, String> response = inResponse.getResult().getValues();

                    // The method becomes polling while the intervals stay as returned, so the
                    // final sendRemoteMethod changes only the method.
                    mode = "polling";
                    noticeIp = response.get("notice_ip_int");
                    noticeSync = response.get("notice_sync_int");
                    // For example, settings {id, apw} leads to requestPassword, requestPort,
                    // requestSetAccount and sendRemoteMethod, while settings {id, spw} leads to
                    // requestOneTimeKey, requestAddAccount, requestPort, requestSetAccount and
                    // sendRemoteMethod.
                    if (settings.containsKey("apw")) {
                        requestPassword(ConnectionSetup.this, true);
                        return;
                    }
                    requestOneTimeKey(ConnectionSetup.this);
                    return;
                }
                // A non-OK status goes to the caller's onSuccess, not onFailure.
                context.getCallback().onSuccess(inSession, inResponse);
            }

            @Override
            public void onFailure(RequestInfo session, ResponseEnvelope response) {
            }
        };

        aCon.getRemoteMethod(this.session, mContext);
    }

    /**
     * 宅内のみの通信接続設定します。
     *
     * @param session
     *     セッションを設定します。
     * @param context
     *     パラメータとコールバックを設定します。<br>
     */
    public final void connectHomeOnly(RequestInfo session, RequestHolder context) {
        this.session = session;
        this.context = context;
        settings = context.getResult().getValues();

        account.clear();

        // アカウントIDを設定します。
        account.firstValue = settings.get("id");

        // Read with no presence check; HashMap.get gives null for a missing key, and that null is
        // then put into the requestPassword or requestErase params.
        account.thirdValue = settings.get("apw");
        account.fourthValue = settings.get("port");

        RemoteMethodRequest aCon = new RemoteMethodRequest();
        ModeHolder mContext = new ModeHolder();
        mContext.callback = new ResponseCallback() {

            @Override
            public void onSuccess(RequestInfo inSession, ResponseEnvelope inResponse) {
                if (inResponse.getStatus() == ResultCode.OK) {
                    Map<String, String> response = inResponse.getResult().getValues();

                    // The home only method is sent before spw is fetched, with the intervals
                    // passed back as read.
                    mode = "home only";
                    noticeIp = response.get("notice_ip_int");
                    noticeSync = response.get("notice_sync_int");

                    // As in requestSetAccount, the next step runs from onFailure when the status
                    // is OK, and onSuccess does nothing.
                    ResponseCallback cbCurrent = new ResponseCallback() {

                        @Override
                        public void onSuccess(RequestInfo session, ResponseEnvelope response) {
                        }

                        @Override
                        public void onFailure(RequestInfo session, ResponseEnvelope response) {
                            if (response.getStatus() == ResultCode.OK) {
                                // false sends the chain on to requestErase instead of requestPort.
                                requestPassword(ConnectionSetup.this, false);
                                return;
                            }
                            // Any other status reaches the caller's onFailure.
                            context.getCallback().onFailure(session, response);
                        }
                    };

                    // 通信方式を設定します。
                    sendRemoteMethod(ConnectionSetup.this, cbCurrent);
                    return;
                }
                // A non-OK getRemoteMethod status goes to the caller's onSuccess.
                context.getCallback().onSuccess(inSession, inResponse);
            }

            @Override
            public void onFailure(RequestInfo session, ResponseEnvelope response) {
            }

        };

        // Read on session; the later requestPassword and requestErase send on server.
        aCon.getRemoteMethod(this.session, mContext);
    }

}
