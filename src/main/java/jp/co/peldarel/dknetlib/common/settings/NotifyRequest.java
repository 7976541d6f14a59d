/*
 * Reads and writes notification settings through one reusable sender. getNotify uses send and
 * setNotify uses sendPlain. isSending, set by whichever ran last, decides the reporting. A get
 * reply goes to onSuccess with the parsed response, and a set reply goes to onFailure with the
 * values that were sent. notifyData is reused for every reply.
 */
package jp.co.peldarel.dknetlib.common.settings;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.convert.NotifyInfoRequest;
import jp.co.peldarel.dknetlib.convert.ModeHolder;
import jp.co.peldarel.dknetlib.convert.ResponseHandler;
import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.b.b.device.AbstractRequestSender;

/**
 * 通知設定API<br>
 * 
 * パスは「/common/get_notify」と「/common/set_notify」
 * 
 * get,set共に同じインスタンスを使う
 * 
 */
public final class NotifyRequest extends AbstractRequestSender {

    private RequestInfo connection;
    private NotifyInfoRequest notifyData = new NotifyInfoRequest();

    public final void getNotify(final RequestInfo connection, final ModeHolder req) {
        isSending = false;
        this.target = req.callback;
        this.connection = connection;

        send(connection, "/common/get_notify", req, this);
    }

    /**
     * true after setNotify, false after getNotify; a new call before an earlier reply arrives
     * changes how that reply is reported and which target receives it.
     */
    private boolean isSending = false;

    /**
     * Values from the last setNotify call.
     */
    private HashMap<String, String> param_set = new HashMap<String, String>();

    @Override
    public final void onResponse (final String response) {
        HashMap<String, String> map = parseParams(response);
        ResponseHandler res = new ResponseHandler();
        res.handleResponse(map);
        
        // A set reply returns param_set rather than the response map.
        if (isSending) {
            notifyData.setValues(param_set);
            res.setCallback(notifyData);
            target.onFailure(connection, res);
            return;
        }
        
        notifyData.setValues(map);
        res.setCallback(notifyData);
        target.onSuccess(connection, res);
    }

    public final void setNotify(final RequestInfo connection, final ModeHolder req) {
        isSending = true;
        this.target = req.callback;
        this.connection = connection;

        param_set = req.result.getValues();
        sendPlain(connection, "/common/set_notify", req, this);
    }

    @Override
    public final void onError (final String response) {
        HashMap<String, String> map = parseParams(response);
        ResponseHandler res = new ResponseHandler();
        res.handleResponse(map);
        // Errors fill notifyData from the response map in both branches.
        notifyData.setValues(map);
        res.setCallback(notifyData);
        if (isSending) {
            target.onFailure(connection, res);
            return;
        } else {
            target.onSuccess(connection, res);
        }
    }

}
