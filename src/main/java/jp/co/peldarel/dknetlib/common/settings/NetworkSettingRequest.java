/*
 * Reads and writes the device's network settings through one reusable sender. The get path uses
 * send, and the set path uses sendPlain and is also used by IndexCallback during the Wi-Fi
 * connection chain. isSending, set by whichever method ran last, chooses the reporting. A get
 * reply goes to onSuccess with response data, and a set reply goes to onFailure with the sent
 * values. The data object is reused for every reply.
 */
package jp.co.peldarel.dknetlib.common.settings;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.convert.ModeHolder;
import jp.co.peldarel.dknetlib.convert.ResponseHandler;
import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.b.b.device.AbstractRequestSender;

/**
 * ネット設定API<br>
 * 
 * パスは「/common/get_network_setting」と「/common/set_network_setting」
 * 
 * get,set共に同じインスタンスを使う
 * 
 */
public final class NetworkSettingRequest extends AbstractRequestSender {

    private RequestInfo connection;
    /**
     * Fully qualified because that data type shares this class's simple name.
     */
    private jp.co.peldarel.dknetlib.convert.NetworkSettingRequest networkSettingData = new jp.co.peldarel.dknetlib.convert.NetworkSettingRequest();

    public final void getNetworkSetting(final RequestInfo connection, final ModeHolder req) {
        this.isSending = false;
        this.target = req.callback;
        this.connection = connection;

        send(connection, "/common/get_network_setting", req, this);
    }

    /**
     * true after setNetworkSetting, false after getNetworkSetting; a call made before an earlier
     * reply arrives changes how that reply is reported.
     */
    private boolean isSending = false;

    private HashMap<String, String> param_set = new HashMap<String, String>();

    @Override
    public final void onResponse (final String response) {
        final ResponseHandler res = new ResponseHandler();
        final HashMap<String, String> map = parseParams(response);
        res.handleResponse(map);
        
        // For a set, the data handed back is param_set, the values that were sent.
        if (isSending) {
            networkSettingData.setValues(param_set);
            res.setCallback(networkSettingData);
            target.onFailure(connection, res);
            return;
        }
        
        networkSettingData.setValues(map);
        res.setCallback(networkSettingData);
        target.onSuccess(connection, res);
    }

    public final void setNetworkSetting(final RequestInfo connection, final ModeHolder req) {
        this.isSending = true;
        this.target = req.callback;
        this.connection = connection;
        
        // Kept for onResponse, which returns these values instead of the response map.
        param_set = req.result.getValues();
        sendPlain(connection, "/common/set_network_setting", req, this);
    }

    @Override
    public final void onError (final String response) {
        final ResponseHandler res = new ResponseHandler();
        final HashMap<String, String> map = parseParams(response);
        res.handleResponse(map);       
        
        // Unlike onResponse, both branches fill the data from the response map.
        networkSettingData.setValues(map);
        res.setCallback(networkSettingData);
        
        if (isSending) {
            target.onFailure(connection, res);
            return;
        } else {
            target.onSuccess(connection, res);
        }
    }

}
