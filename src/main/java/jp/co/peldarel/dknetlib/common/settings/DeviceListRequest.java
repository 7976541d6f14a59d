/*
 * Fetches the device list from the controller and passes it to the callback as a SettingStore
 * typed DKOutOfHomeSetting. Reply and error are handled alike: both parse the parameters, build a
 * fresh store and call onSuccess, so the callback must inspect the handler to tell an error apart.
 */
package jp.co.peldarel.dknetlib.common.settings;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.convert.ModeHolder;
import jp.co.peldarel.dknetlib.convert.ResponseHandler;
import jp.co.peldarel.dknetlib.convert.SettingStore;
import jp.co.peldarel.dknetlib.info.impl.MessageType;
import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.b.b.device.AbstractRequestSender;

/**
 * デバイスリストの取得
 *
 */
final public class DeviceListRequest extends AbstractRequestSender {

    /**
     * Overwritten by each requestDeviceList call and handed back with the result.
     */
    private RequestInfo connection;

    /**
     * デバイスリストの取得
     *
     * @param controller 送信先コントローラ
     * @param holder     パラメタ格納クラス
     */
    final public void requestDeviceList(RequestInfo controller, ModeHolder holder) {
        target = holder.callback;
        connection = controller;

        super.send(controller, "/common/device_list", holder, this);
    }

    @Override
    public final void onResponse(String response) {
        HashMap<String, String> params = parseParams(response);
        ResponseHandler handler = new ResponseHandler();
        handler.handleResponse(params);

        // A new store per reply, so no data is carried over from an earlier reply.
        SettingStore data = new SettingStore();
        data.setSettingType(MessageType.DKOutOfHomeSetting);
        data.setValues(params);

        handler.setCallback(data);
        target.onSuccess(connection, handler);

    }

    @Override
    public final void onError(String response) {
        HashMap<String, String> params = parseParams(response);
        ResponseHandler handler = new ResponseHandler();
        handler.handleResponse(params);

        SettingStore data = new SettingStore();
        data.setSettingType(MessageType.DKOutOfHomeSetting);
        data.setValues(params);

        handler.setCallback(data);
        // Errors, too, are reported through onSuccess.
        target.onSuccess(connection, handler);
    }
}
