/*
 * Registers or unregisters this terminal with the controller through sendPlain, and both calls
 * share one AdapterAuthenticationRequest object, callback and controller. The reply handlers
 * cannot tell which call they answer: reply and error alike parse the text, fill the shared object
 * and report through onFailure. Only one call should be pending per instance, since a second call
 * overwrites the stored callback and controller.
 */
package jp.co.peldarel.dknetlib.common.settings;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.convert.AdapterAuthenticationRequest;
import jp.co.peldarel.dknetlib.convert.ModeHolder;
import jp.co.peldarel.dknetlib.convert.ResponseHandler;
import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.b.b.device.AbstractRequestSender;

/**
 * 端末の登録・登録削除
 *
 */
final public class TerminalRegistrationRequest extends AbstractRequestSender {

    private RequestInfo connection;
    /**
     * Refilled by each reply or error, whichever call sent the request.
     */
    private AdapterAuthenticationRequest data = new AdapterAuthenticationRequest();

    /**
     * 端末の登録
     *
     * @param controller 送信先コントローラ
     * @param holder     パラメタ格納クラス
     */
    final public void registerTerminal(RequestInfo controller, ModeHolder holder) {
        target = holder.callback;
        connection = controller;

        super.sendPlain(controller, "/common/register_terminal", holder, this);
    }

    @Override
    public final void onResponse(String response) {
        HashMap<String, String> params = parseParams(response);
        ResponseHandler handler = new ResponseHandler();
        handler.handleResponse(params);

        data.setValues(params);

        handler.setCallback(data);
        // Both registration and removal replies end in onFailure.
        target.onFailure(connection, handler);
    }

    /**
     * 端末の登録削除
     *
     * @param controller 送信先コントローラ
     * @param holder     パラメタ格納クラス
     */
    final public void unregisterTerminal(RequestInfo controller, ModeHolder holder) {
        target = holder.callback;
        connection = controller;

        super.sendPlain(controller, "/common/unregister_terminal", holder, this);
    }

    @Override
    public final void onError(String response) {
        HashMap<String, String> params = parseParams(response);
        ResponseHandler handler = new ResponseHandler();
        handler.handleResponse(params);

        data.setValues(params);

        handler.setCallback(data);
        target.onFailure(connection, handler);
    }
}
