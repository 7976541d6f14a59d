/*
 * Fetches the Wi-Fi settings and delivers them in a NetworkSetting object that is reused across
 * replies. getWifiSetting clears the write flag, so its replies and errors reach the callback
 * through onSuccess, filled from the parsed reply. The onFailure branches run only when writeMode
 * is true.
 */
package jp.co.peldarel.dknetlib.common.settings;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.convert.ModeHolder;
import jp.co.peldarel.dknetlib.convert.NetworkSetting;
import jp.co.peldarel.dknetlib.convert.ResponseHandler;
import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.b.b.device.AbstractRequestSender;

/**
 * Wi-Fi設定の取得
 *
 */
final public class GetWifiSettingRequest extends AbstractRequestSender {
    private RequestInfo connection;
    private NetworkSetting data = new NetworkSetting();
    /**
     * Decides between onSuccess and onFailure in both handlers; getWifiSetting sets it to false.
     */
    private boolean writeMode = false;
    /**
     * Used in place of the reply only on the writeMode path of onResponse.
     */
    private HashMap<String, String> params = new HashMap<String, String>();

    /**
     * Wi-Fi設定の取得
     *
     * @param controller 送信先コントローラ
     * @param holder     パラメタ格納クラス
     */
    final public void getWifiSetting(RequestInfo controller, ModeHolder holder) {
        writeMode = false;
        target = holder.callback;
        connection = controller;

        super.send(controller, "/common/get_wifi_setting", holder, this);
    }

    @Override
    public final void onResponse(String response) {
        HashMap<String, String> params = parseParams(response);
        ResponseHandler handler = new ResponseHandler();
        handler.handleResponse(params);

        // With writeMode true, the data holds the stored params instead of the reply and goes to
        // onFailure.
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
