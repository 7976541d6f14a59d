/*
 * Response callback base: onSuccess and onFailure hand straight to the handleSuccess and
 * handleFailure hooks, which do nothing here, so a subclass overrides the hooks and uses the
 * delegate and registry fields. The registry is supplied through the final setRegistry.
 */
package jp.co.peldarel.dknetlib.info;

public class BaseCallback implements ResponseCallback {
    protected ResponseCallback delegate;
    protected ListenerRegistry registry;

    public final void setRegistry(ListenerRegistry listenerRegistry) {
        registry = listenerRegistry;
    }

    @Override
    public void onSuccess(RequestInfo requestInfo, ResponseEnvelope responseEnvelope) {
        handleSuccess(requestInfo, responseEnvelope);
    }

    @Override
    public void onFailure(RequestInfo requestInfo, ResponseEnvelope responseEnvelope) {
        handleFailure(requestInfo, responseEnvelope);
    }

    public void handleSuccess(RequestInfo requestInfo, ResponseEnvelope responseEnvelope) {
    }

    public void handleFailure(RequestInfo requestInfo, ResponseEnvelope responseEnvelope) {
    }
}
