/*
 * Marks a message as read with sendPlain to the set_message_read path. Every outcome is reported
 * through target.onFailure with a NotificationReadRequest. The two handlers differ only in where
 * that object's values come from.
 */
package jp.co.peldarel.dknetlib.common.settings;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.convert.NotificationReadRequest;
import jp.co.peldarel.dknetlib.convert.ModeHolder;
import jp.co.peldarel.dknetlib.convert.ResponseHandler;
import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.b.b.device.AbstractRequestSender;

/**
 * メッセージ既読API<br>
 * 
 * パスは「/common/set_message_read」
 * 
 */
public final class MessageReadRequest extends AbstractRequestSender {

    private RequestInfo connection;
    private NotificationReadRequest messageReadData = new NotificationReadRequest();
    /**
     * Values from the last setMessageRead call, used to refill messageReadData after a normal
     * reply.
     */
    private HashMap<String, String> param_get = new HashMap<String, String>();

    public final void setMessageRead(final RequestInfo connection, final ModeHolder req) {
        this.target = req.callback;
        this.connection = connection;
        param_get = req.result.getValues();
        sendPlain(connection, "/common/set_message_read", req, this);
    }

    @Override
    public final void onResponse (final String response) {
        HashMap<String, String> map = parseParams(response);
        ResponseHandler res = new ResponseHandler();
        res.handleResponse(map);
        // A normal reply hands back param_get, the values the caller sent.
        messageReadData.setValues(param_get);
        res.setCallback(messageReadData);
        target.onFailure(connection, res);
    }

    @Override
    public final void onError (final String response) {
        HashMap<String, String> map = parseParams(response);
        ResponseHandler res = new ResponseHandler();
        res.handleResponse(map);
        // An error reply instead fills messageReadData from the parsed response map.
        messageReadData.setValues(map);
        res.setCallback(messageReadData);
        target.onFailure(connection, res);
    }

}
