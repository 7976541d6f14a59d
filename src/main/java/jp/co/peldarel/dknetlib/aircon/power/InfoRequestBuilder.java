/*
 * Fetches daily power-use figures from the aircon endpoint and reports the parsed reply to the
 * caller. get remembers the callback and RequestInfo and sends the request with this object as
 * listener. Both onResponse and onError parse the text, pass it to a fresh ResponseHandler, load
 * it into the shared PowerUseSettingEx and report through onSuccess, so the callback fires the
 * same way for a reply and an error.
 */
package jp.co.peldarel.dknetlib.aircon.power;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.convert.ModeHolder;
import jp.co.peldarel.dknetlib.convert.PowerUseSettingEx;
import jp.co.peldarel.dknetlib.convert.ResponseHandler;
import jp.co.peldarel.dknetlib.b.b.device.AbstractRequestSender;

/**
 * Aircon配下エンドポイントの日別消費電力(get_day_power_ex)に関する
 * リクエストの発行,レスポンスの受領を担当します。
 */
public final class InfoRequestBuilder extends AbstractRequestSender
{

    /**
     * Shared by all replies to this instance; each reply reloads it through setValues before it is
     * handed on.
     */
    private PowerUseSettingEx settings = new PowerUseSettingEx();
    private RequestInfo requestInfo;
    
    /**
     * Get only, so success and error both end in onSuccess.
     */
    public final void get(final RequestInfo info, final ModeHolder holder)
    {
        // Callbacks dereference this, so holder.callback must be non-null.
        this.target = holder.callback;
        this.requestInfo = info;
        super.send(this.requestInfo, "/aircon/get_day_power_ex", holder, this);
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
        this.target.onSuccess(requestInfo, handler);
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
        this.target.onSuccess(requestInfo, handler);
    }
}
