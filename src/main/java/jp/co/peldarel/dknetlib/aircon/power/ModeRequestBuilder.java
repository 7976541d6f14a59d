/*
 * Gets and sets the control (mode) settings of the aircon endpoint and reports each reply to the
 * caller. get and set store the callback, the RequestInfo and the isSet flag, which onResponse and
 * onError read back, so the instance follows only its most recent request. A get reports the
 * parsed reply through onSuccess. A set reports through onFailure, with the values it sent merged
 * with the reply's parameters.
 */
package jp.co.peldarel.dknetlib.aircon.power;

import java.util.HashMap;
import java.util.Map;

import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.info.impl.MessageType;
import jp.co.peldarel.dknetlib.convert.ControlInfoSetting;
import jp.co.peldarel.dknetlib.convert.ModeHolder;
import jp.co.peldarel.dknetlib.convert.ResponseHandler;
import jp.co.peldarel.dknetlib.b.b.device.AbstractRequestSender;

/**
 * Aircon配下エンドポイントのモード設定に関する
 * リクエストの発行,レスポンスの受領を担当します。
 */
public final class ModeRequestBuilder extends AbstractRequestSender
{

    private ControlInfoSetting settings = new ControlInfoSetting();
    private RequestInfo requestInfo;
    // 定期取得か設定か
    private boolean isSet = false;
    // 設定値用
    private HashMap<String, String> setValues = new HashMap<String, String>();
    
    public ModeRequestBuilder()
    {
        // Tags the reused setting as DKControlInfo once, for every later reply.
        this.settings.setSettingType(MessageType.DKControlInfo);
    }
    
    /**
     * 定期取得用API
     * @param info
     * @param holder
     */
    public final void get(final RequestInfo info, final ModeHolder holder)
    {
        // 定期取得用
        this.isSet = false;
        // 通信ターゲットの保持
        this.target = holder.callback;
        this.requestInfo = info;
        super.send(this.requestInfo, "/aircon/get_control_info", holder, this);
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
            // レスポンスの値を設定値へ上書き
            for (Map.Entry<String, String> item : temp.entrySet())
            {
                // Keys present in the reply replace the sent values and new keys are added; e.g.
                // sent {pow=1, mode=3} and reply {ret=OK, mode=4} leave {pow=1, mode=4, ret=OK}.
                this.setValues.put(item.getKey(), item.getValue());
            }
            // 更に整形を挟む
            this.settings.setValues(this.setValues);

            // コールバック通知
            handler.setCallback(this.settings);
            this.target.onFailure(this.requestInfo, handler);
        }
        else
        {
            // A get reports only what the device returned.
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
        // This map is the one onResponse later merges the reply into, so a set reports the sent
        // values corrected by the reply.
        this.setValues = holder.result.getValues();
        for (Map.Entry<String, String> tmp : this.setValues.entrySet())
        {
            tmp.getKey();
            tmp.getValue();
        }
        super.sendPlain(this.requestInfo, "/aircon/set_control_info", holder, this);
    }

    @Override
    public final void onError(String message)
    {
        HashMap<String, String> temp;

        temp = super.parseParams(message);

        ResponseHandler handler = new ResponseHandler();

        // SetterにKeyValueを注入
        handler.handleResponse(temp);

        // Error parameters are loaded as they are; no merge with the sent values happens here,
        // even after a set.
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
