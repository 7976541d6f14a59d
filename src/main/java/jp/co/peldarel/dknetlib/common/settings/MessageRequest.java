/*
 * Fetches messages with send to the get_message path. A normal reply and an error reply are
 * handled identically. The parsed response fills a reused NotificationListRequest, which goes with
 * the ResponseHandler to target.onSuccess either way.
 */
package jp.co.peldarel.dknetlib.common.settings;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.convert.NotificationListRequest;
import jp.co.peldarel.dknetlib.convert.ModeHolder;
import jp.co.peldarel.dknetlib.convert.ResponseHandler;
import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.b.b.device.AbstractRequestSender;

/**
 * メッセージ取得API<br>
 * 
 * パスは「/common/get_message」
 * 
 */
public final class MessageRequest extends AbstractRequestSender {

    private RequestInfo connection;
    /**
     * Reused across calls; each reply replaces its values.
     */
    private NotificationListRequest messageData = new NotificationListRequest();

    public final void getMessage(final RequestInfo connection, final ModeHolder req) {
        this.target = req.callback;
        this.connection = connection;

        send(connection, "/common/get_message", req, this);
    }

    @Override
    public final void onResponse (final String response) {
        HashMap<String, String> map = parseParams(response);
        ResponseHandler res = new ResponseHandler();
        res.handleResponse(map);
        messageData.setValues(map);
        res.setCallback(messageData);
        // Data comes from the response map.
        target.onSuccess(connection, res);
    }

    @Override
    public final void onError (final String response) {
        HashMap<String, String> map = parseParams(response);
        ResponseHandler res = new ResponseHandler();
        res.handleResponse(map);
        messageData.setValues(map);
        res.setCallback(messageData);
        // Errors also end in onSuccess, so the ResponseHandler is the only place the outcome
        // shows.
        target.onSuccess(connection, res);
    }

}
