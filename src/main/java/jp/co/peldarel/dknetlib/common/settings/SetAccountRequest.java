/*
 * Sets or adds login information on the controller, with one OutOfHomeSettingRequest object,
 * callback, controller and write flag shared by both calls. setAccount is a write: its reply hands
 * the sent values back through onFailure. addAccount clears the flag, so its reply and error reach
 * onSuccess with the parsed reply. Errors after setAccount also go to onFailure but carry the
 * parsed error values.
 */
package jp.co.peldarel.dknetlib.common.settings;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.convert.ModeHolder;
import jp.co.peldarel.dknetlib.convert.OutOfHomeSettingRequest;
import jp.co.peldarel.dknetlib.convert.ResponseHandler;
import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.b.b.device.AbstractRequestSender;

/**
 * ログイン情報の設定
 *
 */
final public class SetAccountRequest extends AbstractRequestSender {
    private RequestInfo connection;
    private OutOfHomeSettingRequest data = new OutOfHomeSettingRequest();
    /**
     * true after setAccount and false after addAccount.
     */
    private boolean writeMode = false;
    private HashMap<String, String> params = new HashMap<String, String>();

    /**
     * ログイン情報の設定
     *
     * @param controller 送信先コントローラ
     * @param holder     パラメタ格納クラス
     */
    final public void setAccount(RequestInfo controller, ModeHolder holder) {
        writeMode = true;
        target = holder.callback;
        connection = controller;
        // Kept so the reply handler can return exactly what was sent.
        params = holder.result.getValues();

        super.sendPlain(controller, "/common/set_account", holder, this);
    }

    @Override
    public final void onResponse(String response) {
        HashMap<String, String> params = parseParams(response);
        ResponseHandler handler = new ResponseHandler();
        handler.handleResponse(params);

        // Example: after setAccount, data holds holder.result's values whatever the reply says,
        // and the reply only sets up the handler.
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
     * ログイン情報の追加
     *
     * @param controller 送信先コントローラ
     * @param holder     パラメタ格納クラス
     */
    final public void addAccount(RequestInfo controller, ModeHolder holder) {
        writeMode = false;
        target = holder.callback;
        connection = controller;

        // addAccount uses send, while setAccount uses sendPlain.
        super.send(controller, "/common/add_account_pp", holder, this);
    }

    @Override
    public final void onError(String response) {
        HashMap<String, String> params = parseParams(response);
        ResponseHandler handler = new ResponseHandler();
        handler.handleResponse(params);

        data.setValues(params);

        handler.setCallback(data);
        if (writeMode) {
            target.onFailure(connection, handler);
        } else {
            target.onSuccess(connection, handler);
        }
    }
}
