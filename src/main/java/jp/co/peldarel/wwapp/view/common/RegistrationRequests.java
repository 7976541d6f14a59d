/*
 * Builds request envelopes for the dknetlib transport: a LOGIN request with a parameter map, or a
 * REVOKE_TOKEN request with none. Each call creates its own envelope and an identical DeviceNode,
 * then passes both to DeviceSession.getTransport().handleRequestRetry. No state is kept between
 * calls and nothing is returned. Any response reaches the caller only through the ResponseCallback
 * stored in the envelope.
 */
package jp.co.peldarel.wwapp.view.common;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.info.impl.Envelope;
import jp.co.peldarel.dknetlib.info.impl.Message2;
import jp.co.peldarel.dknetlib.info.impl.DeviceType;
import jp.co.peldarel.dknetlib.info.impl.EndpointType;
import jp.co.peldarel.dknetlib.info.impl.Brand;
import jp.co.peldarel.dknetlib.info.impl.RequestMode;
import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.ResponseCallback;
import jp.co.peldarel.dknetlib.convert.DeviceConnection;
import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.dknetlib.convert.DeviceDescriptor;
import jp.co.peldarel.dknetlib.convert.ModeHolder;

public final class RegistrationRequests {
    /**
     * Sends a LOGIN request carrying these parameters. The "demoreg" entry is added only when
     * requestId is non-null. The response goes to callback, which is carried in envelope.callback.
     */
    public static void sendRegistration(String token, String dialCode, String lockCode, String requestId, ResponseCallback callback) {
        // ModeHolder is used through its Envelope type; only id, result and callback are set on
        // it.
        Envelope envelope = new ModeHolder();
        envelope.id = RequestMode.LOGIN;
        Message2 message = new Message2();
        HashMap<String, String> payload = new HashMap<>();
        // Parameters map to keys as follows: token to id, dialCode to spw, lockCode to
        // device_token. The device key always holds the fixed value A.
        payload.put("id", token);
        payload.put("spw", dialCode);
        payload.put("device", "A");
        payload.put("device_token", lockCode);
        if (requestId != null) {
            payload.put("demoreg", requestId);
        }
        message.setParams(payload);
        envelope.result = message;
        envelope.callback = callback;
        // The node has an empty descriptor id, EndpointType.Unknown, Brand.Peldarel and
        // DeviceType.Others, with null, 0 or false for the other connection arguments.
        // sendDefaultRequest builds the same node.
        DeviceNode node = new DeviceNode(new DeviceConnection(new DeviceDescriptor("", EndpointType.Unknown, Brand.Peldarel, DeviceType.Others), null, null, null, 0, false), Brand.Peldarel);
        DeviceSession.getTransport().handleRequestRetry(node, envelope);
    }

    /**
     * REVOKE_TOKEN request with no message attached, only the callback.
     */
    public static void sendDefaultRequest(ResponseCallback callback) {
        // Unlike sendRegistration, this method never sets envelope.result, so the request carries
        // no parameters.
        Envelope envelope = new ModeHolder();
        envelope.id = RequestMode.REVOKE_TOKEN;
        envelope.callback = callback;
        DeviceNode node = new DeviceNode(new DeviceConnection(new DeviceDescriptor("", EndpointType.Unknown, Brand.Peldarel, DeviceType.Others), null, null, null, 0, false), Brand.Peldarel);
        DeviceSession.getTransport().handleRequestRetry(node, envelope);
    }
}
