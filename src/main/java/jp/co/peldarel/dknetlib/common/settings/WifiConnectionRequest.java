/*
 * Starts or permits a Wi-Fi connection on the controller, sharing a NetworkSettingV2Request
 * object, callback, controller and a write flag. Replies are parsed and copied into that object in
 * both modes. The flag only decides the callback method: onSuccess after startWifiConnection and
 * onFailure after permitWifiConnection. Errors ignore the flag and always use onFailure.
 */
package jp.co.peldarel.dknetlib.common.settings;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.convert.ModeHolder;
import jp.co.peldarel.dknetlib.convert.NetworkSettingV2Request;
import jp.co.peldarel.dknetlib.convert.ResponseHandler;
import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.b.b.device.AbstractRequestSender;

/**
 * Wi-Fi接続の開始・許可
 *
 */
final public class WifiConnectionRequest extends AbstractRequestSender {

    private RequestInfo connection;
    private NetworkSettingV2Request data = new NetworkSettingV2Request();
    /**
     * false after startWifiConnection, true after permitWifiConnection; read only in onResponse.
     */
    private boolean writeMode = false;

    /**
     * Wi-Fi接続開始
     *
     * @param controller 送信先コントローラ
     * @param holder     パラメタ格納クラス
     */
    final public void startWifiConnection(RequestInfo controller, ModeHolder holder) {
        writeMode = false;
        target = holder.callback;
        connection = controller;

        // Start uses send; permit uses sendPlain.
        super.send(controller, "/common/start_wifi_connection", holder, this);
    }

    @Override
    public final void onResponse(String response) {
        HashMap<String, String> params = parseParams(response);
        ResponseHandler handler = new ResponseHandler();
        handler.handleResponse(params);

        // Both branches fill data from the reply; they differ only in the callback method.
        if (writeMode) {
            data.setValues(params);

            handler.setCallback(data);
            target.onFailure(connection, handler);
        } else {
            data.setValues(params);

            handler.setCallback(data);
            target.onSuccess(connection, handler);
        }
    }


    /**
     * Wi-Fi接続許可
     *
     * @param controller 送信先コントローラ
     * @param holder     パラメタ格納クラス
     */
    final public void permitWifiConnection(RequestInfo controller, ModeHolder holder) {
        writeMode = true;
        target = holder.callback;
        connection = controller;

        super.sendPlain(controller, "/common/permit_wifi_connection", holder, this);
    }

    @Override
    public final void onError(String response) {
        HashMap<String, String> params = parseParams(response);
        ResponseHandler handler = new ResponseHandler();
        handler.handleResponse(params);

        data.setValues(params);

        handler.setCallback(data);
        // onFailure even after startWifiConnection, whose normal reply goes to onSuccess.
        target.onFailure(connection, handler);

    }
}
