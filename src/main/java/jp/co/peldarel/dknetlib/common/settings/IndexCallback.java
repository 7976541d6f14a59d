/*
 * Handles each reply to a permitWifiConnection request in the chain started by
 * ConnectionFlow.start. All of its work is in onFailure, and onSuccess does nothing. The reply's
 * idx is stored in the shared flow. If the permit that was answered carried rslt "1", the network
 * settings are sent next with ConnectionCallback as their callback. Otherwise another permit is
 * sent with a new IndexCallback. Its rslt is "1" when the reply's idx matches the flow's initial
 * idx and "0" when it does not.
 */
package jp.co.peldarel.dknetlib.common.settings;

import java.util.HashMap;
import java.util.Map;

import jp.co.peldarel.dknetlib.convert.ModeHolder;
import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.info.ResponseCallback;
import jp.co.peldarel.dknetlib.info.ResponseEnvelope;
import jp.co.peldarel.dknetlib.info.impl.Message2;

final class IndexCallback implements ResponseCallback {

    /**
     * rslt value carried by the permit request this callback answers; it picks the next step.
     */
    private final String rslt;
    private final ConnectionFlow connectionFlow;

    IndexCallback(final ConnectionFlow connectionFlow, final String rslt) {
        this.connectionFlow = connectionFlow;
        this.rslt = rslt;
    }

    @Override
    public final void onSuccess (final RequestInfo connection, final ResponseEnvelope res) {
    }

    @Override
    public final void onFailure (final RequestInfo connection, final ResponseEnvelope res) {
        Map<String, String> result = (Map<String, String>) res.getResult().getValues();
        connectionFlow.currentIdx = result.get("idx");
        // A reply without idx leaves currentIdx as an empty string, so the equals call below
        // cannot throw.
        if (connectionFlow.currentIdx == null) {
            connectionFlow.currentIdx = "";
        }
        // Network settings are sent only after a permit with rslt "1" has been answered, whatever
        // idx that reply held.
        if (rslt.equals("1")) {
            connectionFlow.networkSetting = new NetworkSettingRequest();
            ModeHolder req = new ModeHolder();
            req.callback = new ConnectionCallback(connectionFlow);
            Message2 msg = new Message2();
            HashMap<String, String> values = new HashMap<String, String>();
            // Keys missing from the settings are put as null values, and addValue still lists each
            // key.
            values.put("auto_ip", connectionFlow.settings.get("auto_ip"));
            req.addValue("auto_ip");
            values.put("auto_dns", connectionFlow.settings.get("auto_dns"));
            req.addValue("auto_dns");
            values.put("ipaddr", connectionFlow.settings.get("ipaddr"));
            req.addValue("ipaddr");
            values.put("netmask", connectionFlow.settings.get("netmask"));
            req.addValue("netmask");
            values.put("gateway", connectionFlow.settings.get("gateway"));
            req.addValue("gateway");
            values.put("dns1", connectionFlow.settings.get("dns1"));
            req.addValue("dns1");
            values.put("dns2", connectionFlow.settings.get("dns2"));
            req.addValue("dns2");
            values.put("use_proxy", connectionFlow.settings.get("use_proxy"));
            req.addValue("use_proxy");
            values.put("proxy", connectionFlow.settings.get("proxy"));
            req.addValue("proxy");
            values.put("proxy_port", connectionFlow.settings.get("proxy_port"));
            req.addValue("proxy_port");
            // session comes from the flow's start reply, not from settings.
            values.put("session", connectionFlow.sessionToken);
            req.addValue("session");
            msg.setParams(values);
            req.result = msg;

            // networkSetting is kept in the flow. setNetworkSetting sends these values with
            // sendPlain to the set path, and its reply goes to ConnectionCallback.
            connectionFlow.networkSetting.setNetworkSetting(connectionFlow.connection, req);
        } else {
            // Example: initial idx "2", so the first permit sent "0". A reply with idx "2" sends a
            // permit with "1", and the reply to that moves on to the network settings. A reply
            // with idx "5" sends "0" again, so permits repeat until a reply's idx matches.
            if (connectionFlow.currentIdx.equals(connectionFlow.initialIdx)) {
                ModeHolder req = new ModeHolder();
                req.callback = new IndexCallback(connectionFlow, "1");
                Message2 msg = new Message2();
                HashMap<String, String> values = new HashMap<String, String>();
                values.put("session", connectionFlow.sessionToken);
                req.addValue("session");
                values.put("rslt", "1");
                req.addValue("rslt");
                msg.setParams(values);
                req.result = msg;
                connectionFlow.loginRequest.permitWifiConnection(connectionFlow.connection, req);
            } else {
                ModeHolder req = new ModeHolder();
                req.callback = new IndexCallback(connectionFlow, "0");
                Message2 msg = new Message2();
                HashMap<String, String> values = new HashMap<String, String>();
                values.put("session", connectionFlow.sessionToken);
                req.addValue("session");
                values.put("rslt", "0");
                req.addValue("rslt");
                msg.setParams(values);
                req.result = msg;
                connectionFlow.loginRequest.permitWifiConnection(connectionFlow.connection, req);
            }
        }
    }

}
