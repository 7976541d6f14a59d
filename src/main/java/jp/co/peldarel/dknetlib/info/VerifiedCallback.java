/*
 * Sets the given StatusMessage's verified flag when the request fails. The flag lands on the
 * object passed in, so whoever holds it sees the change. Success changes nothing, and the session
 * field is not read.
 */
package jp.co.peldarel.dknetlib.info;

import jp.co.peldarel.dknetlib.info.impl.StatusMessage;

public final class VerifiedCallback implements ResponseCallback {
    final StatusMessage status;
    final DeviceSession session;

    public VerifiedCallback(DeviceSession deviceSession, StatusMessage statusMessage) {
        session = deviceSession;
        status = statusMessage;
    }

    @Override
    public final void onSuccess(RequestInfo requestInfo, ResponseEnvelope responseEnvelope) {
    }

    @Override
    public final void onFailure(RequestInfo requestInfo, ResponseEnvelope responseEnvelope) {
        status.verified = true;
    }
}
