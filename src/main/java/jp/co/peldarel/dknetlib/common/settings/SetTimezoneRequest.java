/*
 * Sends a new time zone to the controller and returns the result through onFailure on both paths.
 * A normal reply hands back the values that were sent, kept from holder.result; an error hands
 * back the parsed error text instead. Both fill the same NetFluidSettingRequest object.
 */
package jp.co.peldarel.dknetlib.common.settings;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.convert.ModeHolder;
import jp.co.peldarel.dknetlib.convert.NetFluidSettingRequest;
import jp.co.peldarel.dknetlib.convert.ResponseHandler;
import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.b.b.device.AbstractRequestSender;

/**
 *  タイムゾーンの設定
 *
 */
final public class SetTimezoneRequest extends AbstractRequestSender {
    private RequestInfo connection;
    private NetFluidSettingRequest data = new NetFluidSettingRequest();
    /**
     * Filled by setTimezone and read only by onResponse.
     */
    private HashMap<String, String> params = new HashMap<String, String>();


    /**
     * タイムゾーンの設定
     *
     * @param controller 送信先コントローラ
     * @param holder     パラメタ格納クラス
     */
    final public void setTimezone(RequestInfo controller, ModeHolder holder) {
        target = holder.callback;
        connection = controller;
        params = holder.result.getValues();

        super.sendPlain(controller, "/common/set_timezone", holder, this);
    }

    @Override
    public final void onResponse(String response) {
        HashMap<String, String> params = parseParams(response);
        ResponseHandler handler = new ResponseHandler();
        handler.handleResponse(params);

        // Uses the sent values, not the reply parsed above, which only feeds the handler.
        data.setValues(this.params);

        handler.setCallback(data);
        target.onFailure(connection, handler);
    }

    @Override
    public final void onError(String response) {
        HashMap<String, String> params = parseParams(response);
        ResponseHandler handler = new ResponseHandler();
        handler.handleResponse(params);

        // Here the reply's own parameters are used.
        data.setValues(params);

        handler.setCallback(data);
        target.onFailure(connection, handler);
    }
}
