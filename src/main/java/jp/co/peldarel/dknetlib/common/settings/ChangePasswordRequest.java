/*
 * Sends the password change and fetch requests, keeping the callback, controller and a write flag
 * so the shared reply and error handlers know which request they answer. After a change the
 * callback gets the sent values through onFailure; after a fetch it gets the reply through
 * onSuccess. Only one request per instance can be pending, since each call overwrites these
 * fields.
 */
package jp.co.peldarel.dknetlib.common.settings;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.convert.ModeHolder;
import jp.co.peldarel.dknetlib.convert.OutOfHomeSettingV4Request;
import jp.co.peldarel.dknetlib.convert.ResponseHandler;
import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.b.b.device.AbstractRequestSender;

/**
 * パスワードの取得・設定
 *
 */
final public class ChangePasswordRequest extends AbstractRequestSender {
    private RequestInfo connection;
    private OutOfHomeSettingV4Request data = new OutOfHomeSettingV4Request();
    /**
     * true after changePassword, false after getPassword; read by both reply handlers.
     */
    private boolean writeMode = false;
    /**
     * Values sent by changePassword, handed back to the callback in place of the reply.
     */
    private HashMap<String, String> params = new HashMap<String, String>();

    /**
     * パスワード設定
     *
     * @param controller 送信先コントローラ
     * @param holder     パラメタ格納クラス
     */
    final public void changePassword(RequestInfo controller, ModeHolder holder) {
        writeMode = true;
        target = holder.callback;
        connection = controller;
        params = holder.result.getValues();

        // The change goes through sendPlain, the fetch through send.
        super.sendPlain(controller, "/common/change_password_pp", holder, this);
    }

    @Override
    public final void onResponse(String response) {
        HashMap<String, String> params = parseParams(response);
        ResponseHandler handler = new ResponseHandler();
        handler.handleResponse(params);

        // For a change, the data object is filled from the values that were sent, not from the
        // reply, which only feeds the handler.
        if (writeMode) {
            data.setValues(this.params);

            handler.setCallback(data);
            target.onFailure(connection, handler);
        } else {
            data.setValues(params);

            handler.setCallback(data);
            target.onSuccess(connection, handler);
        }
    }

    /**
     * パスワードの取得
     *
     * @param controller 送信先コントローラ
     * @param holder     パラメタ格納クラス
     */
    final public void getPassword(RequestInfo controller, ModeHolder holder) {
        writeMode = false;
        target = holder.callback;
        connection = controller;

        super.send(controller, "/common/get_spw", holder, this);
    }

    @Override
    public final void onError(String response) {
        HashMap<String, String> params = parseParams(response);
        ResponseHandler handler = new ResponseHandler();
        handler.handleResponse(params);

        // Unlike onResponse, the error path fills data from the reply in both modes.
        data.setValues(params);

        handler.setCallback(data);
        if (writeMode) {
            target.onFailure(connection, handler);
        } else {
            target.onSuccess(connection, handler);
        }
    }
}
