/*
 * Wraps a delegate listener and prepares every device in each received batch before forwarding it.
 * For each endpoint it checks whether the reported firmware version changed. It registers a status
 * and the endpoint's settings under both the device and the endpoint. It then queues follow-up
 * requests through DeviceSession's static transport: basic info, a firmware checksum, date-time
 * info and a UTC date-time setting. Each request depends on the device's validity, flags and
 * status. These later lookups use DeviceSession's registry, not the one set with setHandler.
 */
package jp.co.peldarel.dknetlib;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.ConnectionInfoCallback;
import jp.co.peldarel.dknetlib.info.EmptyCallback;
import jp.co.peldarel.dknetlib.info.RefreshCallback;
import jp.co.peldarel.dknetlib.info.VerifiedCallback;
import jp.co.peldarel.dknetlib.info.InfoProvider;
import jp.co.peldarel.dknetlib.info.impl.AuthState;
import jp.co.peldarel.dknetlib.info.impl.Envelope;
import jp.co.peldarel.dknetlib.info.impl.FixedMessage;
import jp.co.peldarel.dknetlib.info.impl.MessageType;
import jp.co.peldarel.dknetlib.info.impl.Message2;
import jp.co.peldarel.dknetlib.info.impl.RequestMode;
import jp.co.peldarel.dknetlib.info.impl.StatusMessage;
import jp.co.peldarel.dknetlib.convert.DeviceConnection;
import jp.co.peldarel.dknetlib.convert.BaseEndpoint;
import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.dknetlib.convert.ModeHolder;
import jp.co.peldarel.dknetlib.convert.WirelessType;

public final class StatusSyncHandler extends DelegatingHandler {

    public StatusSyncHandler(EventListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public final void handleReceive(InfoProvider provider) {
        for (DeviceNode device : provider.getItems()) {
            for (BaseEndpoint endpoint : device.endpoints) {
                try {
                    // Underscores in "ver" become dots before the comparison; for example, "1_2_3"
                    // becomes "1.2.3". A mismatch clears the stored checksum and marks the status
                    // VERSION_CHANGED. Any missing entry throws NullPointerException and skips
                    // this check.
                    String version = ((String)handler.findListener(device, MessageType.DKBasicInfo).getValues().get("ver"))
                            .replaceAll("_", ".");
                    if (!device.config.settings.toVersionString().equals(version)) {
                        ((FixedMessage)handler.findListener(device, MessageType.DKNetFixed)).clearChecksum();
                        ((StatusMessage)handler.findListener(device, MessageType.DKNetStatus)).state = AuthState.VERSION_CHANGED;
                    }
                } catch (NullPointerException e) {
                }
                // Each endpoint gets a new status: DEMO in demo mode, NORMAL otherwise.
                StatusMessage status = new StatusMessage(provider.getStore());
                status.state = device.config.demoMode ? AuthState.DEMO : AuthState.NORMAL;

                // The same setting store and status are stored under both the device and the
                // endpoint, so a lookup by either finds them.
                handler.storeListener(device, endpoint.getSettingStore());
                handler.storeListener(device, status);
                handler.storeListener(endpoint, endpoint.getSettingStore());
                handler.storeListener(endpoint, status);
            }

            DeviceSession session = DeviceSession.getInstance();
            boolean polling = device instanceof DeviceNode;
            if (polling) {
                DeviceNode baseDevice = (DeviceNode)device;
                DeviceConnection config = baseDevice.config;
                StatusMessage status = (StatusMessage)DeviceSession.listenerRegistry.findListener(device, MessageType.DKNetStatus);
                // A device with no stored status counts as verified.
                boolean verified = status == null ? true : status.isSuccess();
                // Because && binds tighter than ||, basic info is requested for a valid device, or
                // for the tested module type when it is in demo mode and verified.
                if (device.isValid() || config.moduleType == WirelessType.MarvellWireless && config.demoMode && verified) {
                    Envelope envelope = new ModeHolder();
                    envelope.id = RequestMode.BASIC_INFO;
                    envelope.callback = new ConnectionInfoCallback(session, config);
                    DeviceSession.transport.handleRequest(device, envelope);
                }
                if (!device.isValid()) {
                    FixedMessage fixed = (FixedMessage)DeviceSession.listenerRegistry.findListener(device, MessageType.DKNetFixed);
                    // Sent only when no fixed message or checksum is stored; the asset value goes
                    // in as "fwsize".
                    if (fixed == null || !fixed.hasChecksum()) {
                        Envelope envelope = new ModeHolder();
                        envelope.id = RequestMode.FW_CHECKSUM;
                        envelope.callback = new EmptyCallback(session);
                        HashMap<String, String> values = new HashMap<>();
                        values.put("fwsize", ConnectionManager.getAssetSizeValue(session.context, "STMicroWireless/3_4_3"));
                        Message2 message = new Message2();
                        message.setType(MessageType.DKFWCheckSum);
                        message.setParams(values);
                        envelope.result = message;
                        DeviceSession.transport.handleRequest(device, envelope);
                    }
                    // Reduces to not receiving, or a non-empty "lpw" credential. "lpw" is read
                    // only while receiving.
                    if (!baseDevice.config.receiving || baseDevice.config.receiving && !baseDevice.getCredentialMap().get("lpw").isEmpty()) {
                        Envelope envelope = new ModeHolder();
                        envelope.id = RequestMode.DATE_TIME_INFO;
                        envelope.callback = new RefreshCallback(session, device);
                        Message2 message = new Message2();
                        message.setType(MessageType.DKDateTimeInfo);
                        envelope.result = message;
                        DeviceSession.transport.handleRequest(device, envelope);
                    }
                }
            }
            if (!device.isValid() && polling) {
                StatusMessage status = (StatusMessage)DeviceSession.listenerRegistry.findListener(device, MessageType.DKNetStatus);
                // Sends the current UTC time, split at the space into "yyyy/MM/dd" and "HH:mm:ss",
                // with zone "GMT", through the retrying transport call.
                if (status != null && !status.verified) {
                    Envelope envelope = new ModeHolder();
                    envelope.id = RequestMode.DATE_TIME_SETTING;
                    envelope.callback = new VerifiedCallback(session, status);
                    HashMap<String, String> params = new HashMap<>();
                    SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                    format.setTimeZone(TimeZone.getTimeZone("UTC"));
                    String[] dateTime = format.format(new Date()).split(" ");
                    String date = dateTime[0];
                    String time = dateTime[1];
                    params.put("date", date);
                    params.put("time", time);
                    params.put("zone", "GMT");
                    Message2 message = new Message2();
                    message.setType(MessageType.DKDateTimeSetting);
                    message.setParams(params);
                    envelope.result = message;
                    DeviceSession.transport.handleRequestRetry(device, envelope);
                }
            }
        }
        // The delegate sees the batch only after every request for it has been queued.
        if (delegate != null) {
            delegate.onReceive(provider);
        }
    }

    @Override
    public final void handleComplete(InfoProvider provider) {
        if (delegate != null) {
            delegate.onComplete(provider);
        }
    }
}
