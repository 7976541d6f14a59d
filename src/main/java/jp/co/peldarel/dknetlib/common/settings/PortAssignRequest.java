/*
 * Requests the port assignment from the controller and reports it through an
 * OutOfHomeSettingV3Request object that lives as long as this instance. Both the reply and the
 * error path parse the text, fill that object and call onSuccess with the controller given to
 * requestPortAssign.
 */
package jp.co.peldarel.dknetlib.common.settings;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.convert.ModeHolder;
import jp.co.peldarel.dknetlib.convert.OutOfHomeSettingV3Request;
import jp.co.peldarel.dknetlib.convert.ResponseHandler;
import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.b.b.device.AbstractRequestSender;

/**
 * ポート割り当ての取得
 */
final public class PortAssignRequest extends AbstractRequestSender {

    private RequestInfo connection;
    /**
     * Shared by all replies of this instance; each reply refills it before it is handed over.
     */
    private OutOfHomeSettingV3Request data = new OutOfHomeSettingV3Request();

    /**
     * ポート割り当ての取得
     *
     * @param controller 送信先コントローラ
     * @param holder     パラメタ格納クラス
     */
    public final void requestPortAssign(RequestInfo controller, ModeHolder holder) {
        target = holder.callback;
        connection = controller;

        // The answer arrives later in onResponse or onError, with this instance as listener.
        super.send(controller, "/common/port_assign", holder, this);
    }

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
        // Errors also go to onSuccess; the handler carries the parsed result.
        target.onSuccess(connection, handler);
    }
}
