/*
 * Sends a date-time notification request with sendPlain to the notify_date_time path. Normal and
 * error replies are handled identically. The parsed response fills a reused NotifyInfoAltRequest,
 * which goes with the ResponseHandler to target.onFailure.
 */
package jp.co.peldarel.dknetlib.common.settings;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.convert.NotifyInfoAltRequest;
import jp.co.peldarel.dknetlib.convert.ModeHolder;
import jp.co.peldarel.dknetlib.convert.ResponseHandler;
import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.b.b.device.AbstractRequestSender;

/**
 * 日時通知API<br>
 * 
 * パスは「/common/notify_date_time」
 * 
 */
public final class NotifyDateTimeRequest extends AbstractRequestSender {

    private RequestInfo connection;
    /**
     * One object refilled on each reply.
     */
    private NotifyInfoAltRequest notifyDateTimeData = new NotifyInfoAltRequest();

    public final void getNotifyDateTime(final RequestInfo connection, final ModeHolder req) {
        this.target = req.callback;
        this.connection = connection;

        // No request values are stored here; only the reply fills the data.
        sendPlain(connection, "/common/notify_date_time", req, this);
    }

    @Override
    public final void onResponse (final String response) {
        HashMap<String, String> map = parseParams(response);
        ResponseHandler res = new ResponseHandler();
        res.handleResponse(map);
        notifyDateTimeData.setValues(map);
        res.setCallback(notifyDateTimeData);
        // Normal replies are reported through onFailure.
        target.onFailure(connection, res);
    }

    @Override
    public final void onError (final String response) {
        HashMap<String, String> map = parseParams(response);
        ResponseHandler res = new ResponseHandler();
        res.handleResponse(map);
        notifyDateTimeData.setValues(map);
        res.setCallback(notifyDateTimeData);
        target.onFailure(connection, res);
    }

}
