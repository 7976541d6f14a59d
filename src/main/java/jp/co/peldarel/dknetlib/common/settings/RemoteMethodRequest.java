/*
 * Reads and writes the remote method parameters, sharing one OutOfHomeSettingV2Request, the
 * callback, the controller and a write flag between both calls. getRemoteMethod leads to onSuccess
 * with the parsed reply. setRemoteMethod leads to onFailure, where a normal reply hands back the
 * sent values and an error hands back the parsed error. Each new call overwrites the stored state,
 * so only one call per instance can be pending.
 */
package jp.co.peldarel.dknetlib.common.settings;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.convert.ModeHolder;
import jp.co.peldarel.dknetlib.convert.OutOfHomeSettingV2Request;
import jp.co.peldarel.dknetlib.convert.ResponseHandler;
import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.b.b.device.AbstractRequestSender;

/**
 * リモートメソッドパラメタの取得・設定
 *
 */
final public class RemoteMethodRequest extends AbstractRequestSender {

    private RequestInfo connection;
    private OutOfHomeSettingV2Request data = new OutOfHomeSettingV2Request();
    /**
     * false after getRemoteMethod, true after setRemoteMethod; picks the callback method in both
     * handlers.
     */
    private boolean writeMode = false;
    /**
     * Holds holder.result's values from setRemoteMethod until the reply arrives.
     */
    private HashMap<String, String> params = new HashMap<String, String>();

    /**
     * リモートメソッドパラメタの取得
     *
     * @param controller 送信先コントローラ
     * @param holder     パラメタ格納クラス
     */
    final public void getRemoteMethod(RequestInfo controller, ModeHolder holder) {
        writeMode = false;
        target = holder.callback;
        connection = controller;

        super.send(controller, "/common/get_remote_method", holder, this);
    }

    @Override
    public final void onResponse(String response) {
        HashMap<String, String> params = parseParams(response);
        ResponseHandler handler = new ResponseHandler();
        handler.handleResponse(params);

        // After a set, the reply only feeds the handler; the data object shows the sent
        // parameters.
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
     * リモートメソッドパラメタの設定
     *
     * @param controller 送信先コントローラ
     * @param holder     パラメタ格納クラス
     */
    final public void setRemoteMethod(RequestInfo controller, ModeHolder holder) {
        writeMode = true;
        target = holder.callback;
        connection = controller;
        params = holder.result.getValues();

        // Writes go through sendPlain, reads through send.
        super.sendPlain(controller, "/common/set_remote_method", holder, this);
    }

    @Override
    public final void onError(String response) {
        HashMap<String, String> params = parseParams(response);
        ResponseHandler handler = new ResponseHandler();
        handler.handleResponse(params);

        // The error path always fills data from the parsed reply.
        data.setValues(params);

        handler.setCallback(data);
        if (writeMode) {
            target.onFailure(connection, handler);
        } else {
            target.onSuccess(connection, handler);
        }
    }
}
