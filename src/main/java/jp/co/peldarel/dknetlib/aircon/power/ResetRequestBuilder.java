/*
 * Sends special-mode requests to the aircon endpoint and reports the reply to the caller. set only
 * records the callback and RequestInfo and sends the holder through sendPlain with this object as
 * listener; there is no get and no pending-values field. Both onResponse and onError parse the
 * reply, load it into the shared ControlInfoSetting and report through onFailure, so the callback
 * does not distinguish a reply from an error by which method fires.
 */
package jp.co.peldarel.dknetlib.aircon.power;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.info.impl.MessageType;
import jp.co.peldarel.dknetlib.convert.ControlInfoSetting;
import jp.co.peldarel.dknetlib.convert.ModeHolder;
import jp.co.peldarel.dknetlib.convert.ResponseHandler;
import jp.co.peldarel.dknetlib.b.b.device.AbstractRequestSender;

/**
 * Aircon配下エンドポイントの特殊運転モード(set_special_mode)に関する
 * リクエストの発行,レスポンスの受領を担当します。
 */
public final class ResetRequestBuilder extends AbstractRequestSender
{

    /**
     * Tagged DKControlInfo in the constructor and reused for every reply.
     */
    private ControlInfoSetting settings = new ControlInfoSetting();
    private RequestInfo requestInfo;

    public ResetRequestBuilder(){
        this.settings.setSettingType(MessageType.DKControlInfo);
    }

    /**
     * 設定変更 の要求
     * @param info
     * @param holder 送りたい値の詰まったコンテナ
     */
    public final void set(final RequestInfo info, final ModeHolder holder)
    {
        // Set only; success and error both end in onFailure, so holder.callback must be non-null.
        this.target = holder.callback;
        this.requestInfo = info;
        super.sendPlain(this.requestInfo, "/aircon/set_special_mode", holder, this);
    }

    @Override
    public final void onResponse(final String response)
    {
        HashMap<String, String> temp;
        
        temp = super.parseParams(response);

        ResponseHandler handler = new ResponseHandler();
        
        // SetterにKeyValueを注入
        handler.handleResponse(temp);
        
        // Unlike the other setters, the reply's own parameters are reported here, since no sent
        // values are kept.
        this.settings.setValues(temp);

        // コールバック通知
        handler.setCallback(this.settings);
        this.target.onFailure(this.requestInfo, handler);
    }

    @Override
    public final void onError(final String message)
    {
        HashMap<String, String> temp;
        
        temp = super.parseParams(message);

        ResponseHandler handler = new ResponseHandler();
        
        // SetterにKeyValueを注入
        handler.handleResponse(temp);
        
        this.settings.setValues(temp);
        
        // コールバック通知
        handler.setCallback(this.settings);
        this.target.onFailure(this.requestInfo, handler);
    }
}
