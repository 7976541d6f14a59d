/*
 * Copies connection details from a successful response into the given DeviceConnection's
 * connectionInfo. Only an OK status is applied. The "id", "pw" and "port" values overwrite the
 * matching fields, and a key absent from the result leaves its old value in place. Failures and
 * non-OK statuses change nothing.
 */
package jp.co.peldarel.dknetlib.info;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.info.impl.ResultCode;
import jp.co.peldarel.dknetlib.convert.DeviceConnection;

public final class ConnectionInfoCallback implements ResponseCallback {
    final DeviceConnection connection;
    final DeviceSession session;

    public ConnectionInfoCallback(DeviceSession deviceSession, DeviceConnection deviceConnection) {
        session = deviceSession;
        connection = deviceConnection;
    }

    @Override
    public final void onSuccess(RequestInfo requestInfo, ResponseEnvelope responseEnvelope) {
        // A success callback whose status is not OK is ignored, exactly like a failure.
        if (responseEnvelope.getStatus() == ResultCode.OK) {
            HashMap<String, String> resultValues = responseEnvelope.getResult().getValues();
            if (resultValues.containsKey("id")) {
                connection.connectionInfo.setId(resultValues.get("id"));
            }
            if (resultValues.containsKey("pw")) {
                // The "pw" value goes into the field set by setApw.
                connection.connectionInfo.setApw(resultValues.get("pw"));
            }
            if (resultValues.containsKey("port")) {
                connection.connectionInfo.setPort(resultValues.get("port"));
            }
        }
    }

    @Override
    public final void onFailure(RequestInfo requestInfo, ResponseEnvelope responseEnvelope) {
    }
}
