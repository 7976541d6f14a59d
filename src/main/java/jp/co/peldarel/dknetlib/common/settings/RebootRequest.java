/*
 * Asks the controller to reboot and reports the outcome through onFailure for both reply and
 * error, with a handler that has parsed the result but carries no callback data.
 */
package jp.co.peldarel.dknetlib.common.settings;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.convert.ModeHolder;
import jp.co.peldarel.dknetlib.convert.ResponseHandler;
import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.b.b.device.AbstractRequestSender;

/**
 * リブートの要求
 *
 */
final public class RebootRequest extends AbstractRequestSender {

    private RequestInfo connection;

    /**
     * リブートの要求
     *
     * @param controller 送信先コントローラ
     * @param holder     パラメタ格納クラス
     */
    final public void requestReboot(RequestInfo controller, ModeHolder holder) {
        target = holder.callback;
        connection = controller;

        // Sent with sendPlain; the callback and controller stored above are used when the answer
        // returns.
        super.sendPlain(controller, "/common/reboot", holder, this);
    }

    @Override
    public final void onResponse(String response) {
        HashMap<String, String> params = parseParams(response);
        ResponseHandler handler = new ResponseHandler();
        handler.handleResponse(params);

        // Only the handler's parsed result reaches the callback; no data object is attached.
        target.onFailure(connection, handler);
    }

    @Override
    public final void onError(String response) {
        HashMap<String, String> params = parseParams(response);
        ResponseHandler handler = new ResponseHandler();
        handler.handleResponse(params);

        target.onFailure(connection, handler);
    }
}
