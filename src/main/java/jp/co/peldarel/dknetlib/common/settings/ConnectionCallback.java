/*
 * Last step of the Wi-Fi connection chain run by ConnectionFlow: after the network settings are
 * sent, it may ask the device to reboot. All of its work is in onFailure, and onSuccess does
 * nothing. It reads the owning flow's connection, and the flow's params give the caller's
 * callback, which receives the reboot result.
 */
package jp.co.peldarel.dknetlib.common.settings;

import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.dknetlib.convert.ModeHolder;
import jp.co.peldarel.dknetlib.convert.WirelessType;
import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.info.ResponseCallback;
import jp.co.peldarel.dknetlib.info.ResponseEnvelope;
import jp.co.peldarel.dknetlib.info.impl.ResultCode;

final class ConnectionCallback implements ResponseCallback {

    private final ConnectionFlow connectionFlow;

    ConnectionCallback(final ConnectionFlow connectionFlow) {
        this.connectionFlow = connectionFlow;
    }

    @Override
    public final void onSuccess (final RequestInfo connection, final ResponseEnvelope res) {
    }

    @Override
    public final void onFailure (final RequestInfo connection, final ResponseEnvelope res) {
        // Only an OK status goes on. Any other status ends the chain here, and no caller callback
        // is invoked.
        if (res.getStatus() == ResultCode.OK) {
            if (connection instanceof DeviceNode == false) {
                return;
            }
            DeviceNode deviceNode = (DeviceNode) connection;
            // A DeviceNode whose config module type is MarvellWireless gets no reboot request.
            // Every other DeviceNode is rebooted over the flow's connection, not the connection
            // argument.
            if (deviceNode.config.moduleType != WirelessType.MarvellWireless) {
                ModeHolder req = new ModeHolder();
                req.callback = connectionFlow.params.getCallback();
                RebootRequest rebootRequest = new RebootRequest();
                rebootRequest.requestReboot(connectionFlow.connection, req);
            }
        }
    }

}
