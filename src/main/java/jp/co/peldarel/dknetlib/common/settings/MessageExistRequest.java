/*
 * Asks the device whether unread messages exist, using send to the get_message_exist path. A
 * normal reply and an error reply are parsed the same way. Both go to target.onSuccess with a
 * NotificationUnreadRequest filled from the reply, so which callback fires says nothing about the
 * outcome.
 */
package jp.co.peldarel.dknetlib.common.settings;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.convert.NotificationUnreadRequest;
import jp.co.peldarel.dknetlib.convert.ModeHolder;
import jp.co.peldarel.dknetlib.convert.ResponseHandler;
import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.b.b.device.AbstractRequestSender;

/**
 * 未読メッセージ有無確認API<br>
 * 
 * パスは「/common/get_message_exist」
 * 
 */
public final class MessageExistRequest extends AbstractRequestSender {

    private RequestInfo connection;
    /**
     * One object reused for every reply; its values are replaced each time.
     */
    private NotificationUnreadRequest messageExistData = new NotificationUnreadRequest();

    public final void getMessageExist(final RequestInfo connection, final ModeHolder req) {
        this.target = req.callback;
        this.connection = connection;

        send(connection, "/common/get_message_exist", req, this);
    }

    @Override
    public final void onResponse (final String response) {
        HashMap<String, String> map = parseParams(response);
        ResponseHandler res = new ResponseHandler();
        res.handleResponse(map);
        // Filled from the response map, not from request values.
        messageExistData.setValues(map);
        res.setCallback(messageExistData);
        target.onSuccess(connection, res);
    }

    @Override
    public final void onError (final String response) {
        HashMap<String, String> map = parseParams(response);
        ResponseHandler res = new ResponseHandler();
        res.handleResponse(map);
        messageExistData.setValues(map);
        res.setCallback(messageExistData);
        // Errors also use onSuccess.
        target.onSuccess(connection, res);
    }

}
