/*
 * Ignores both success and failure; the session passed in is stored but neither method reads it.
 */
package jp.co.peldarel.dknetlib.info;

public final class EmptyCallback implements ResponseCallback {
    final DeviceSession session;

    public EmptyCallback(DeviceSession deviceSession) {
        session = deviceSession;
    }

    @Override
    public final void onSuccess(RequestInfo requestInfo, ResponseEnvelope responseEnvelope) {
    }

    @Override
    public final void onFailure(RequestInfo requestInfo, ResponseEnvelope responseEnvelope) {
    }
}
