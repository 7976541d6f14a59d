/*
 * Walks each received device through a fixed chain of info requests and reports it when the chain
 * ends. onReceive makes one ResultCallback per device and starts it with a null type. The type of
 * each successful response picks the next request: basic, then sensor, then model, then control
 * info. A control-info result calls onDeviceFound on this handler. A failure or any other result
 * type ends that device's chain without a report. Subclasses supply onDeviceFound and may override
 * onComplete.
 */
package jp.co.peldarel.dknetlib;

import jp.co.peldarel.dknetlib.info.InfoProvider;
import jp.co.peldarel.dknetlib.info.RequestDispatcher;
import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.info.ResponseCallback;
import jp.co.peldarel.dknetlib.info.ResponseEnvelope;
import jp.co.peldarel.dknetlib.info.impl.Envelope;
import jp.co.peldarel.dknetlib.info.impl.MessageType;
import jp.co.peldarel.dknetlib.info.impl.RequestMode;
import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.dknetlib.convert.ModeHolder;

public abstract class AbstractResultHandler implements DeviceEventListener {

    private static final String TAG;

    static {
        TAG = "k";
    }

    /**
     * The dispatcher is shared by every per-device callback this handler creates.
     */
    public AbstractResultHandler(RequestDispatcher client) {
        this.client = client;
    }

    private RequestDispatcher client;

    @Override
    public final void onReceive(InfoProvider provider) {
        for (DeviceNode device : provider.getItems()) {
            StringBuilder sb = new StringBuilder();
            sb.append("  -> found: ");
            sb.append(device.name);
            // A fresh callback per device keeps each device's chain separate. Starting it with
            // null requests basic info first.
            ResultCallback callback = new ResultCallback(client, device);
            callback.callback = this;
            callback.dispatchResultType(null);
        }
    }

    @Override
    public void onComplete(InfoProvider provider) {
    }

    /**
     * Requests device information step by step, issuing the next request
     * according to the type of the last received result.
     */
    static final class ResultCallback implements ResponseCallback {

        /**
         * Receives onDeviceFound; when it is null the chain still runs but nothing is reported.
         */
        DeviceCallback callback;

        private RequestDispatcher client;

        private DeviceNode device;

        ResultCallback(RequestDispatcher client, DeviceNode device) {
            this.client = client;
            this.device = device;
        }

        /**
         * Maps the type of the last result to the next request mode; for example, DKSensorInfo
         * sends MODEL_INFO. This callback is attached to every envelope it sends, so each response
         * comes back through onSuccess and continues the chain.
         */
        final void dispatchResultType(MessageType type) {
            Envelope envelope = new ModeHolder();
            int i;
            if (type == null) {
                i = RequestMode.BASIC_INFO;
            } else if (type == MessageType.DKBasicInfo) {
                i = RequestMode.SENSOR_INFO;
            } else if (type == MessageType.DKSensorInfo) {
                i = RequestMode.MODEL_INFO;
            } else if (type == MessageType.DKModelInfo) {
                i = RequestMode.CONTROL_INFO;
            } else {
                // Control info is the last step, so no further request is sent.
                if (type == MessageType.DKControlInfo) {
                    DeviceCallback callback = this.callback;
                    if (callback != null) {
                        callback.onDeviceFound(device);
                    }
                    return;
                }
                StringBuilder sb = new StringBuilder();
                sb.append("not supported result type: ");
                sb.append(type);
                return;
            }
            envelope.id = i;
            envelope.callback = this;
            client.handleRequest(device, envelope);
        }

        @Override
        public final void onSuccess(RequestInfo request, ResponseEnvelope response) {
            MessageType type = response.getResult().getType();
            StringBuilder sb = new StringBuilder();
            sb.append("onGetFinished() -- ");
            sb.append(request.getName());
            sb.append(" : ");
            sb.append(type);

            DeviceCallback callback = this.callback;

            if (callback != null) {
                switch (type) {
                    case DKBasicInfo:
                    case DKSensorInfo:
                    case DKModelInfo:
                    case DKControlInfo:
                        break;
                }
            }

            // The response's result type, not the request, decides the next step.
            dispatchResultType(type);
        }

        /**
         * Empty, so a failed request stops this device's chain and the device is never reported.
         */
        @Override
        public final void onFailure(RequestInfo request, ResponseEnvelope response) {
        }
    }
}
