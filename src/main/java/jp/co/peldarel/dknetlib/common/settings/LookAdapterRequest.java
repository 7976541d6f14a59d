/*
 * Starts and stops the look-adapter function on a device through sendPlain, with one sender
 * serving both paths. Replies carry no data object: the parsed response only goes through a
 * ResponseHandler. Both onResponse and onError pass it to target.onFailure, so start and stop
 * replies reach the caller the same way.
 */
package jp.co.peldarel.dknetlib.common.settings;

import jp.co.peldarel.dknetlib.convert.ModeHolder;
import jp.co.peldarel.dknetlib.convert.ResponseHandler;
import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.b.b.device.AbstractRequestSender;

/**
 * LookAdapter API<br>
 * 
 * パスは「/common/look_adapter」と「/common/stop_look_adapter」
 * 
 */
public final class LookAdapterRequest extends AbstractRequestSender {

    private RequestInfo connection;

    // 結果を受け取ってすぐにコールバック
    public final void startLookAdapter(final RequestInfo connection, final ModeHolder req) {
        this.target = req.callback;
        this.connection = connection;

        sendPlain(connection, "/common/look_adapter", req, this);
    }

    @Override
    public final void onResponse (final String response) {
        ResponseHandler res = new ResponseHandler();
        res.handleResponse(parseParams(response));
        // Start and stop replies share this handler, so it cannot tell which request is being
        // answered.
        target.onFailure(connection, res);
    }

    // 結果を受け取ってすぐにコールバック
    public final void stopLookAdapter(final RequestInfo connection, final ModeHolder req) {
        this.target = req.callback;
        this.connection = connection;

        // Replaces target and connection, so any reply arriving after this call goes to the stop
        // caller.
        sendPlain(connection, "/common/stop_look_adapter", req, this);
    }

    @Override
    public final void onError (final String response) {
        ResponseHandler res = new ResponseHandler();
        res.handleResponse(parseParams(response));
        target.onFailure(connection, res);
    }

}
