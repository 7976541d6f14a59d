package jp.co.peldarel.dknetlib.aircon.power;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.convert.ModeHolder;
import jp.co.peldarel.dknetlib.convert.PowerUseExRequest;
import jp.co.peldarel.dknetlib.convert.ResponseHandler;
import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.b.b.device.AbstractRequestSender;

/**
 * 1週間の電力使用量履歴を取得する
 *
 */
public final class WeekPowerRequest extends AbstractRequestSender {
    private RequestInfo connection;
    private PowerUseExRequest data = new PowerUseExRequest();

    /**
     * Weekの電力使用量を要求する
     *
     * @param controller 送信先コントローラ
     * @param holder     パラメタ格納クラス
     */
    public final void request(RequestInfo controller, ModeHolder holder) {
        // onResponse and onError read target and connection, so both are stored before the request
        // goes out.
        target = holder.callback;
        connection = controller;
        super.send(controller, "/aircon/get_week_power", holder, this);
    }

    /**
     * Success and error take the same path. The parsed parameters fill the shared data object, and
     * the target gets them through onSuccess either way.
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
