/*
 * Caches and converts responses before passing them on. On success it may update the first
 * endpoint's subtype from DKBasicInfo data. It stores a StatusMessage of the status and the
 * factory-converted result in the registry under the node and its first endpoint, then puts the
 * converted result back into the envelope. Failure stores the status the same way but converts
 * only when the status is OK. A ClassCastException or NullPointerException, including from a
 * registry never set, ends the storing silently, and the delegate is still called.
 */
package jp.co.peldarel.dknetlib.info;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.info.impl.Language;
import jp.co.peldarel.dknetlib.info.impl.Message2;
import jp.co.peldarel.dknetlib.info.impl.MessageType;
import jp.co.peldarel.dknetlib.info.impl.ResultCode;
import jp.co.peldarel.dknetlib.info.impl.StatusHolder;
import jp.co.peldarel.dknetlib.info.impl.StatusMessage;
import jp.co.peldarel.dknetlib.convert.DeviceNode;

public class ResponseHandler extends BaseCallback {
    protected ResultConverter factory;

    /**
     * The delegate may be null; forwarding is then skipped.
     */
    public ResponseHandler(ResponseCallback responseCallback, ResultConverter resultFactory) {
        delegate = responseCallback;
        factory = resultFactory;
    }

    /**
     * requestInfo must be a DeviceNode and the envelope a StatusHolder. If not, or on a null
     * value, storing stops at that point but the delegate is still called.
     */
    public void handleSuccess(RequestInfo requestInfo, ResponseEnvelope responseEnvelope) {
        try {
            // For a DKBasicInfo result, a "subtype" value becomes a Language set on the node's
            // first endpoint, if it has one.
            if (responseEnvelope.getResult().getType() == MessageType.DKBasicInfo) {
                HashMap<String, String> values = responseEnvelope.getResult().getValues();
                if (values.containsKey("subtype") && ((DeviceNode) requestInfo).endpoints.size() > 0) {
                    Language deviceSubModel = Language.fromString(values.get("subtype"));
                    ((DeviceNode) requestInfo).endpoints.get(0).subtype = deviceSubModel;
                }
            }
            // The status is stored before conversion, so it is cached even if converting later
            // throws.
            StatusMessage responseStatus = new StatusMessage(responseEnvelope.getStatus());
            registry.storeListener((DeviceNode) requestInfo, responseStatus);
            Message2 translatedResult = factory.convert(responseEnvelope.getResult());
            // Stored under the node's key and, below, under its first endpoint's key, so a lookup
            // by either finds this type.
            registry.storeListener((DeviceNode) requestInfo, translatedResult);
            if (((DeviceNode) requestInfo).endpoints.size() > 0) {
                registry.storeListener(((DeviceNode) requestInfo).endpoints.get(0), translatedResult);
            }
            ((StatusHolder) responseEnvelope).setResult(translatedResult);
        } catch (ClassCastException ignored) {
            new StringBuilder("ClassCastException in ").append(getClass().getName());
        } catch (NullPointerException ignored) {
            new StringBuilder("NullPointerException in ").append(getClass().getName());
        }
        // Runs after the try block, whatever the storing did.
        if (delegate != null) {
            delegate.onSuccess(requestInfo, responseEnvelope);
        }
    }

    public void handleFailure(RequestInfo requestInfo, ResponseEnvelope responseEnvelope) {
        try {
            StatusMessage responseStatus = new StatusMessage(responseEnvelope.getStatus());
            registry.storeListener((DeviceNode) requestInfo, responseStatus);
            // For other statuses only the status is cached; the payload is neither converted nor
            // put back into the envelope.
            if (responseEnvelope.getStatus().equals(ResultCode.OK)) {
                Message2 translatedResult = factory.convert(responseEnvelope.getResult());
                registry.storeListener((DeviceNode) requestInfo, translatedResult);
                if (((DeviceNode) requestInfo).endpoints.size() > 0) {
                    registry.storeListener(((DeviceNode) requestInfo).endpoints.get(0), translatedResult);
                }
                ((StatusHolder) responseEnvelope).setResult(translatedResult);
            }
        } catch (ClassCastException ignored) {
            new StringBuilder("ClassCastException in ").append(getClass().getName());
        } catch (NullPointerException ignored) {
            new StringBuilder("NullPointerException in ").append(getClass().getName());
        }
        if (delegate != null) {
            delegate.onFailure(requestInfo, responseEnvelope);
        }
    }
}
