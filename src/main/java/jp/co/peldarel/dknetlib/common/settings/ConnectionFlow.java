/*
 * Drives a multi-step Wi-Fi connection handshake with a device, using the values in the caller's
 * RequestHolder result as its settings. start sends startWifiConnection with the "key" setting.
 * Its success handler keeps the returned session and sends permitWifiConnection, and the reply to
 * that goes to IndexCallback. IndexCallback may repeat the permit or send the network settings,
 * and ConnectionCallback may then request a reboot. The package-private fields are the state those
 * callbacks share, and calling start again overwrites it.
 */
package jp.co.peldarel.dknetlib.common.settings;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.convert.ModeHolder;
import jp.co.peldarel.dknetlib.info.RequestHolder;
import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.info.ResponseCallback;
import jp.co.peldarel.dknetlib.info.ResponseEnvelope;
import jp.co.peldarel.dknetlib.info.impl.Message2;

/**
 * 接続フロー。
 * 
 * 
 */
public final class ConnectionFlow {

    NetworkSettingRequest networkSetting;
    /**
     * Session value from the start reply; it is sent with every permit and network setting
     * request.
     */
    String sessionToken;
    /**
     * idx setting read at start; IndexCallback compares each permit reply's idx with it.
     */
    String initialIdx;
    String currentIdx;
    WifiConnectionRequest loginRequest;
    RequestInfo connection;
    RequestHolder params;
    HashMap<String, String> settings;

    public ConnectionFlow (final RequestInfo connection, final RequestHolder params) {
        this.connection = connection;
        this.params = params;
        // settings is the map from params.getResult(). start reads idx and key from it, and
        // IndexCallback reads the network fields.
        this.settings = params.getResult().getValues();
    }

    public final void start () {
        loginRequest = new WifiConnectionRequest();
        initialIdx = settings.get("idx");
        ModeHolder req = new ModeHolder();
        req.callback = new ResponseCallback() {

            @Override
            public final void onSuccess (final RequestInfo connection, final ResponseEnvelope res) {
                HashMap<String, String> result = res.getResult().getValues();
                sessionToken = result.get("session");
                String rslt;
                // Example: with idx "1" the first permit carries rslt "1", so IndexCallback goes
                // straight to the network settings. Any other idx, such as "2", sends "0" first.
                // settings must hold idx, because equals is called on it.
                if (initialIdx.equals("1")) {
                    rslt = "1";
                } else {
                    rslt = "0";
                }
                ModeHolder req = new ModeHolder();
                req.callback = new IndexCallback(ConnectionFlow.this, rslt);
                Message2 msg = new Message2();
                HashMap<String, String> values = new HashMap<String, String>();
                values.put("session", sessionToken);
                // Each value is put into the Message2 params and its name is added to req, so both
                // list session and rslt.
                req.addValue("session");
                values.put("rslt", rslt);
                req.addValue("rslt");
                msg.setParams(values);

                req.result = msg;

                // Uses the flow's stored connection and the same loginRequest that sent the start
                // request.
                loginRequest.permitWifiConnection(ConnectionFlow.this.connection, req);
            }

            @Override
            public final void onFailure (final RequestInfo connection, final ResponseEnvelope res) {
                // NOP
            }
        };
        Message2 msg = new Message2();
        HashMap<String, String> values = new HashMap<String, String>();
        values.put("key", settings.get("key"));
        req.addValue("key");
        msg.setParams(values);

        req.result = msg;

        loginRequest.startWifiConnection(connection, req);
    }
}
