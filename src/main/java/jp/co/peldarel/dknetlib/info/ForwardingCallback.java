/*
 * ResponseHandler that is also an ExtendedListener. Success and failure go through the inherited
 * handling, which caches converted results in the registry and then calls the delegate. onExtended
 * is handed straight to the delegate.
 */
package jp.co.peldarel.dknetlib.info;

public final class ForwardingCallback extends ResponseHandler implements ExtendedListener {
    public ForwardingCallback(ResponseCallback responseCallback, ResultConverter resultFactory) {
        super(responseCallback, resultFactory);
    }

    /**
     * The delegate must implement ExtendedListener and be non-null, or this call throws
     * ClassCastException or NullPointerException.
     */
    @Override
    public final void onExtended(RequestInfo requestInfo, IndexedRange indexer) {
        ((ExtendedListener) delegate).onExtended(requestInfo, indexer);
    }

    @Override
    public final void onSuccess(RequestInfo requestInfo, ResponseEnvelope responseEnvelope) {
        super.onSuccess(requestInfo, responseEnvelope);
    }

    @Override
    public final void onFailure(RequestInfo requestInfo, ResponseEnvelope responseEnvelope) {
        super.onFailure(requestInfo, responseEnvelope);
    }

    @Override
    public final void handleSuccess(RequestInfo requestInfo, ResponseEnvelope responseEnvelope) {
        super.handleSuccess(requestInfo, responseEnvelope);
    }

    @Override
    public final void handleFailure(RequestInfo requestInfo, ResponseEnvelope responseEnvelope) {
        super.handleFailure(requestInfo, responseEnvelope);
    }
}
