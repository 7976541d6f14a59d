/*
 * Starts a Wi-Fi scan or fetches its results, with one NetworkSettingAlt object, callback,
 * controller and write flag shared by both calls. The flag set by the last call decides whether
 * the answer goes to onSuccess, after getWifiScanResult, or to onFailure, after startWifiScan. The
 * data object is filled from the parsed reply in every case. A second call before the first answer
 * overwrites the flag and the target.
 */
package jp.co.peldarel.dknetlib.common.settings;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.convert.ModeHolder;
import jp.co.peldarel.dknetlib.convert.NetworkSettingAlt;
import jp.co.peldarel.dknetlib.convert.ResponseHandler;
import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.b.b.device.AbstractRequestSender;

/**
 * Wi-Fiスキャンの開始と結果の取得
 *
 */
final public class WifiScanRequest extends AbstractRequestSender {
    private RequestInfo connection;
    private NetworkSettingAlt data = new NetworkSettingAlt();
    /**
     * true after startWifiScan, false after getWifiScanResult.
     */
    private boolean writeMode = false;

    /**
     * Wi-Fiスキャン結果の取得
     *
     * @param controller 送信先コントローラ
     * @param holder     パラメタ格納クラス
     */
    final public void getWifiScanResult(RequestInfo controller, ModeHolder holder) {
        writeMode = false;
        target = holder.callback;
        connection = controller;

        // Fetching results uses send; starting the scan uses sendPlain.
        super.send(controller, "/common/get_wifi_scan_result", holder, this);
    }

    @Override
    public final void onResponse(String response) {
        HashMap<String, String> params = parseParams(response);
        ResponseHandler handler = new ResponseHandler();
        handler.handleResponse(params);

        // Either branch copies the reply into data; the flag only picks the callback method.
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
     * Wi-Fiスキャン開始
     *
     * @param controller 送信先コントローラ
     * @param holder     パラメタ格納クラス
     */
    final public void startWifiScan(RequestInfo controller, ModeHolder holder) {
        writeMode = true;
        target = holder.callback;
        connection = controller;

        super.sendPlain(controller, "/common/start_wifi_scan", holder, this);
    }

    /**
     * Errors go the same way as replies: onFailure after startWifiScan, onSuccess after
     * getWifiScanResult.
     */
    @Override
    public final void onError(String response) {
        HashMap<String, String> params = parseParams(response);
        ResponseHandler handler = new ResponseHandler();
        handler.handleResponse(params);

        // The shared object is refilled from the error reply before it is handed on.
        data.setValues(params);

        handler.setCallback(data);
        if (writeMode) {
            target.onFailure(connection, handler);
        } else {
            target.onSuccess(connection, handler);
        }
    }
}
