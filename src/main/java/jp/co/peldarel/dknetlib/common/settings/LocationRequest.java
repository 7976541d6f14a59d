/*
 * Sends the location setting with sendPlain to the set_location path and reports the outcome. Both
 * onResponse and onError end in target.onFailure. Each hands over a LocationSettingRequest filled
 * with the values that were sent, so the reply itself only reaches the caller through the
 * ResponseHandler.
 */
package jp.co.peldarel.dknetlib.common.settings;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.convert.LocationSettingRequest;
import jp.co.peldarel.dknetlib.convert.ModeHolder;
import jp.co.peldarel.dknetlib.convert.ResponseHandler;
import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.b.b.device.AbstractRequestSender;

/**
 * ロケーションAPI-登録<br>
 * 
 * パスは「/common/set_location」
 * 
 */
public final class LocationRequest extends AbstractRequestSender {

    private RequestInfo connection;
    private LocationSettingRequest locationData = new LocationSettingRequest();
    /**
     * Values from the last setLocation call; the shared locationData is refilled from them on each
     * reply.
     */
    private HashMap<String, String> param_set = new HashMap<String, String>();

    // 結果を受け取ってすぐにコールバック
    public final void setLocation(final RequestInfo connection, final ModeHolder req) {
        this.target = req.callback;
        this.connection = connection;
        param_set = req.result.getValues();

        sendPlain(connection, "/common/set_location", req, this);
    }

    @Override
    public final void onResponse (final String response) {
        HashMap<String, String> map = parseParams(response);
        ResponseHandler res = new ResponseHandler();
        // The parsed reply feeds only the ResponseHandler, not locationData.
        res.handleResponse(map);
        locationData.setValues(param_set);
        res.setCallback(locationData);
        target.onFailure(connection, res);
    }

    @Override
    public final void onError (final String response) {
        HashMap<String, String> map = parseParams(response);
        ResponseHandler res = new ResponseHandler();
        res.handleResponse(map);
        locationData.setValues(param_set);
        res.setCallback(locationData);
        // The same path as onResponse, so which callback fires says nothing about the outcome.
        target.onFailure(connection, res);
    }

}
