/*
 * Gets and sets the demand-control values of the aircon endpoint and reports each reply to the
 * caller through a ResponseHandler. get and set each record the callback, the RequestInfo and
 * whether a set is pending, then hand this object to the inherited send or sendPlain as the
 * listener. When onResponse or onError runs later, it reads those fields to pick the callback. One
 * instance tracks only its latest request, so a second call before the reply arrives overwrites
 * the fields the reply will be routed by.
 */
package jp.co.peldarel.dknetlib.aircon.power;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.convert.DemandSetting;
import jp.co.peldarel.dknetlib.convert.ModeHolder;
import jp.co.peldarel.dknetlib.convert.ResponseHandler;
import jp.co.peldarel.dknetlib.b.b.device.AbstractRequestSender;

/**
 * Aircon配下エンドポイントのデマンド制御(demand_control)に関する
 * リクエストの発行,レスポンスの受領を担当します。
 */
public final class ConfigRequestBuilder extends AbstractRequestSender
{

    /**
     * One DemandSetting is reused for every reply; setValues reloads it and each new handler is
     * given this same object.
     */
    private DemandSetting settings = new DemandSetting();
    private RequestInfo requestInfo;
    // 定期取得か設定か
    private boolean isSet = false;
    // 設定値用
    private HashMap<String, String> setValues = new HashMap<String, String>();
    
    public final void get(final RequestInfo info, final ModeHolder holder)
    {
        // 定期取得用
        this.isSet = false;
        // 通信ターゲットの保持
        this.target = holder.callback;
        this.requestInfo = info;
        super.send(this.requestInfo, "/aircon/get_demand_control", holder, this);
    }
    
    @Override
    public final void onResponse(String response)
    {
        HashMap<String, String> temp;

        temp = super.parseParams(response);

        ResponseHandler handler = new ResponseHandler();

        // SetterにKeyValueを注入
        handler.handleResponse(temp);

        if (this.isSet)
        {
            // After a set, the values handed to the callback are the ones that were sent, taken
            // from holder.result in set; the parsed reply only passes through handleResponse
            // above.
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
        this.isSet = true;
        this.target = holder.callback;
        this.requestInfo = info;
        this.setValues = holder.result.getValues();
        super.sendPlain(this.requestInfo, "/aircon/set_demand_control", holder, this);
    }

    @Override
    public final void onError(String message)
    {
        HashMap<String, String> temp;

        temp = super.parseParams(message);

        ResponseHandler handler = new ResponseHandler();

        // SetterにKeyValueを注入
        handler.handleResponse(temp);

        // Unlike onResponse, an error always loads the parsed error parameters into settings,
        // whether a get or a set was pending.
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
