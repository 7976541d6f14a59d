/*
 * Reads and writes the holiday setting through one reusable sender. getHoliday uses send,
 * setHoliday uses sendPlain, and each reply comes back to onResponse or onError. isSending is set
 * by whichever method ran last and decides how a reply is reported. A get reply goes to onSuccess
 * with the parsed response, and a set reply goes to onFailure.
 */
package jp.co.peldarel.dknetlib.common.settings;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.convert.HolidaySetting;
import jp.co.peldarel.dknetlib.convert.ModeHolder;
import jp.co.peldarel.dknetlib.convert.ResponseHandler;
import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.b.b.device.AbstractRequestSender;

/**
 * ホリデーAPI<br>
 * 
 * パスは「/common/get_holiday」と「/common/set_holiday」
 * 
 * get,set共に同じインスタンスを使う
 * 
 */
public final class HolidayRequest extends AbstractRequestSender {

    private RequestInfo connection;
    /**
     * The same HolidaySetting object is refilled and handed to the callback on every reply.
     */
    private HolidaySetting holidayData = new HolidaySetting();

    public final void getHoliday (final RequestInfo connection, final ModeHolder req) {
        isSending = false;
        target = req.callback;
        this.connection = connection;
        String path = "/common/get_holiday";
        send(connection, path, req, this);
    }

    /**
     * true after setHoliday, false after getHoliday. A new call made before an earlier reply
     * arrives changes how that reply is reported and which target receives it.
     */
    private boolean isSending = false;

    private HashMap<String, String> param_set = new HashMap<String, String>();

    @Override
    public final void onResponse (final String response) {
        HashMap<String, String> map = parseParams(response);
        ResponseHandler res = new ResponseHandler();
        res.handleResponse(map);
        
        // For a set, holidayData carries param_set, the values that were sent, not the response
        // map. The response only feeds the ResponseHandler.
        if (isSending) {
            holidayData.setValues(param_set);
            res.setCallback(holidayData);
            target.onFailure(connection, res);
            return;
        } else {
            holidayData.setValues(map);
            res.setCallback(holidayData);
            target.onSuccess(connection, res);
        }
    }

    public final void setHoliday(final RequestInfo connection, final ModeHolder req) {
        isSending = true;
        target = req.callback;
        this.connection = connection;
        final String path = "/common/set_holiday";
        // Kept so onResponse can hand the sent values back to the caller.
        param_set = req.result.getValues();
        sendPlain(connection, path, req, this);
    }

    @Override
    public final void onError (final String response) {
        HashMap<String, String> map = parseParams(response);
        ResponseHandler res = new ResponseHandler();
        res.handleResponse(map);       
        
        holidayData.setValues(map);
        res.setCallback(holidayData);
        
        // Unlike onResponse, both branches fill holidayData from the response map.
        if (isSending) {
            target.onFailure(connection, res);
            return;
        } else {
            target.onSuccess(connection, res);
        }
    }

}
