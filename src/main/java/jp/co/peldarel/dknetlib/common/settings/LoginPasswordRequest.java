/*
 * Sends a new login password with sendPlain to the set_lpw path. Normal and error replies are
 * handled identically and both go to target.onFailure. Each carries a LockPasswordSettingRequest
 * filled with the values the caller sent, while the parsed reply only feeds the ResponseHandler.
 */
package jp.co.peldarel.dknetlib.common.settings;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.convert.LockPasswordSettingRequest;
import jp.co.peldarel.dknetlib.convert.ModeHolder;
import jp.co.peldarel.dknetlib.convert.ResponseHandler;
import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.b.b.device.AbstractRequestSender;

/**
 * ログインパスワード設定-登録API<br>
 * 
 * パスは「/common/set_lpw」
 * 
 */
public final class LoginPasswordRequest extends AbstractRequestSender {

    private RequestInfo connection;
    private LockPasswordSettingRequest loginPasswordData = new LockPasswordSettingRequest();
    /**
     * Values from the last setLoginPassword call, refilled into loginPasswordData on every reply.
     */
    private HashMap<String, String> param_set = new HashMap<String, String>();

    public final void setLoginPassword(final RequestInfo connection, final ModeHolder req) {
        this.target = req.callback;
        this.connection = connection;
        param_set = req.result.getValues();

        sendPlain(connection, "/common/set_lpw", req, this);
    }

    @Override
    public final void onResponse (final String response) {
        HashMap<String, String> map = parseParams(response);
        ResponseHandler res = new ResponseHandler();
        res.handleResponse(map);
        // The data handed back is the sent values, not the response map.
        loginPasswordData.setValues(param_set);
        res.setCallback(loginPasswordData);
        target.onFailure(connection, res);
    }

    @Override
    public final void onError (final String response) {
        HashMap<String, String> map = parseParams(response);
        ResponseHandler res = new ResponseHandler();
        res.handleResponse(map);
        loginPasswordData.setValues(param_set);
        res.setCallback(loginPasswordData);
        // Identical to onResponse, so the callback used does not tell success from error.
        target.onFailure(connection, res);
    }
}
