/*
 * Reads model information from the aircon endpoint and reports the parsed reply to the caller. get
 * stores the callback and RequestInfo and sends with this object as listener. onResponse and
 * onError both run the text through parseParams, a fresh ResponseHandler and the shared
 * ModelInfoSetting, then call onSuccess. The caller therefore tells a failure from a reply only by
 * the handler's contents.
 */
package jp.co.peldarel.dknetlib.aircon.power;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.info.impl.MessageType;
import jp.co.peldarel.dknetlib.convert.ModeHolder;
import jp.co.peldarel.dknetlib.protocol.convert.ModelInfoSetting;
import jp.co.peldarel.dknetlib.convert.ResponseHandler;
import jp.co.peldarel.dknetlib.b.b.device.AbstractRequestSender;

/**
 * Aircon配下エンドポイントの機種情報(get_model_info)に関する
 * リクエストの発行,レスポンスの受領を担当します。
 */
public final class StatusRequestBuilder extends AbstractRequestSender
{

    private ModelInfoSetting settings = new ModelInfoSetting();
    private RequestInfo requestInfo;
    
    public StatusRequestBuilder()
    {
        // The reused setting is tagged DKModelInfo once, for every reply this instance receives.
        this.settings.setSettingType(MessageType.DKModelInfo);
    }

    /**
     * Get only; both outcomes end in onSuccess, so holder.callback must be non-null.
     */
    public final void get(final RequestInfo info, final ModeHolder holder)
    {
        this.target = holder.callback;
        this.requestInfo = info;
        // info is the same object just stored in requestInfo, which the reply methods report back.
        super.send(info, "/aircon/get_model_info", holder, this);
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
