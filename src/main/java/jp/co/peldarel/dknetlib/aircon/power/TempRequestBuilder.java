/*
 * Gets and sets the timer of the aircon endpoint and reports each reply to the caller through a
 * ResponseHandler. get and set store the callback, the RequestInfo and isSet, and the reply
 * methods read them back to choose the callback and which values to report. The instance keeps the
 * context of one request only, so calls made before a reply arrives overwrite it. Gets are sent
 * with send and sets with sendPlain, both with this object registered as the listener.
 */
package jp.co.peldarel.dknetlib.aircon.power;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.convert.ModeHolder;
import jp.co.peldarel.dknetlib.convert.ResponseHandler;
import jp.co.peldarel.dknetlib.convert.TimerSettingRequest;
import jp.co.peldarel.dknetlib.b.b.device.AbstractRequestSender;

/**
 * Aircon配下エンドポイントのタイマー(timer)に関する
 * リクエストの発行,レスポンスの受領を担当します。
 */
public final class TempRequestBuilder extends AbstractRequestSender
{

    /**
     * Reused across calls.
     */
    private TimerSettingRequest settings = new TimerSettingRequest();
    /**
     * Holds the values of the latest set until its reply arrives; a get leaves it untouched.
     */
    private HashMap<String, String> setValues = new HashMap<String, String>();
    private RequestInfo requestInfo;
    // 定期取得か設定か
    private boolean isSet = false;
    
    public final void get(RequestInfo info, final ModeHolder holder)
    {
        // Clears isSet so the reply goes to onSuccess.
        this.isSet = false;
        this.target = holder.callback;
        this.requestInfo = info;
        super.send(this.requestInfo, "/aircon/get_timer", holder, this);
    }
    
    @Override
    public final void onResponse(String response)
    {
        HashMap<String, String> temp;

        temp = super.parseParams(response);

        ResponseHandler handler = new ResponseHandler();

        // SetterにKeyValueを注入
        handler.handleResponse(temp);

        // A set reports the values sent, a get the values the device returned.
        if (this.isSet)
        {
            // The map captured from holder.result in set is reported; the reply's parameters only
            // pass through handleResponse.
            this.settings.setValues(this.setValues);
            
            // コールバック通知
            handler.setCallback(this.settings);
            this.target.onFailure(this.requestInfo, handler);
        }
        else
        {
            this.settings.setValues(temp);
            handler.setCallback(this.settings);
            this.target.onSuccess(this.requestInfo, handler);
        }
    }

    /**
     * 設定変更 の要求
     * @param info
     * @param holder 送りたい値の詰まったコンテナ
     */
    public final void set(final RequestInfo info, final ModeHolder holder)
    {
        // Routes the coming reply to onFailure of holder.callback.
        this.isSet = true;
        this.target = holder.callback;
        this.requestInfo = info;
        // Replaces the map from any earlier set, so only the latest set's values can be reported.
        this.setValues = holder.result.getValues();
        super.sendPlain(this.requestInfo, "/aircon/set_timer", holder, this);
    }

    @Override
    public final void onError(String message)
    {
        HashMap<String, String> temp;

        temp = super.parseParams(message);

        ResponseHandler handler = new ResponseHandler();

        // SetterにKeyValueを注入
        handler.handleResponse(temp);

        // The error's own parameters are loaded whatever isSet says; a failed set is reported
        // through onFailure with the error contents.
        this.settings.setValues(temp);

        // コールバック通知
        handler.setCallback(this.settings);
        if (this.isSet)
        {
            this.target.onFailure(this.requestInfo, handler);
        }
        else
        {
            this.target.onSuccess(this.requestInfo, handler);
        }
    }
}
