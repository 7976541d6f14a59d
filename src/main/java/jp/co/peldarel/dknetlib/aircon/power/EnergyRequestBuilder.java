/*
 * Requests sensor information from the aircon endpoint and passes the parsed reply to the caller's
 * callback. get stores the callback and RequestInfo and registers this object as the listener for
 * send. onResponse and onError both parse the text with parseParams and feed it to a fresh
 * ResponseHandler and to the shared SensorInfoSetting. Both then report through onSuccess, so the
 * caller must tell an error from a success by the handler's contents, not by which callback fired.
 */
package jp.co.peldarel.dknetlib.aircon.power;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.info.impl.MessageType;
import jp.co.peldarel.dknetlib.convert.ModeHolder;
import jp.co.peldarel.dknetlib.convert.ResponseHandler;
import jp.co.peldarel.dknetlib.protocol.convert.SensorInfoSetting;
import jp.co.peldarel.dknetlib.b.b.device.AbstractRequestSender;

/**
 * Aircon配下エンドポイントのセンサー情報(get_sensor_info)に関する
 * リクエストの発行,レスポンスの受領を担当します。
 */
public final class EnergyRequestBuilder extends AbstractRequestSender
{

    private SensorInfoSetting settings = new SensorInfoSetting();
    private RequestInfo requestInfo;
    
    public EnergyRequestBuilder()
    {
        // The setting is tagged DKSensorInfo once here, and the same object then carries every
        // reply this instance receives.
        settings.setSettingType(MessageType.DKSensorInfo);
    }

    /**
     * Get only; success and error both end in onSuccess, which needs holder.callback to be
     * non-null.
     */
    public final void get(final RequestInfo info, final ModeHolder holder)
    {
        this.target = holder.callback;
        this.requestInfo = info;
        super.send(this.requestInfo, "/aircon/get_sensor_info", holder, this);
    }
    
    @Override
    public final void onResponse(String response)
    {
        HashMap<String, String> temp;

        temp = super.parseParams(response);

        ResponseHandler handler = new ResponseHandler();

        // SetterにKeyValueを注入
        handler.handleResponse(temp);

        this.settings.setValues(temp);

        // コールバック通知
        handler.setCallback(this.settings);
        this.target.onSuccess(this.requestInfo, handler);
    }

    @Override
    public final void onError(String message)
    {
        HashMap<String, String> temp;

        temp = super.parseParams(message);

        ResponseHandler handler = new ResponseHandler();

        // SetterにKeyValueを注入
        handler.handleResponse(temp);

        this.settings.setValues(temp);

        // コールバック通知
        handler.setCallback(this.settings);
        this.target.onSuccess(this.requestInfo, handler);
    }
}
