package jp.co.peldarel.dknetlib.aircon.power;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.convert.ModeHolder;
import jp.co.peldarel.dknetlib.convert.PowerUseSetting;
import jp.co.peldarel.dknetlib.convert.ResponseHandler;
import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.b.b.device.AbstractRequestSender;

/**
 * 1年間の消費電力量(拡張版)
 *
 */
public final class YearPowerExRequest extends AbstractRequestSender {
    private RequestInfo connection;
    private PowerUseSetting data = new PowerUseSetting();

    /**
     * Yearの電力使用量を要求する
     *
     * @param controller 送信先コントローラ
     * @param holder     パラメタ格納クラス
     */
    public final void request(RequestInfo controller, ModeHolder holder) {
        // Stored before sending because both callbacks use them. A second request on the same
        // instance replaces them while the first may still be pending.
        target = holder.callback;
        connection = controller;
        super.send(controller, "/aircon/get_year_power_ex", holder, this);
    }

    /**
     * Responses and errors are handled the same way. Both fill the shared data object from the
     * parsed parameters and reach the target through onSuccess.
     */
    @Override
    public final void onResponse(String response) {
        HashMap<String, String> params = parseParams(response);
        ResponseHandler handler = new ResponseHandler();
        handler.handleResponse(params);

        data.setValues(params);

        handler.setCallback(data);
        target.onSuccess(connection, handler);
    }

    @Override
    public final void onError(String response) {
        HashMap<String, String> params = parseParams(response);
        ResponseHandler handler = new ResponseHandler();
        handler.handleResponse(params);

        data.setValues(params);

        handler.setCallback(data);
        target.onSuccess(connection, handler);
    }
}
