/*
 * Runs after a successful refresh of a DeviceNode and decides whether to push the phone's time
 * zone. It needs config.receiving false, a cached DKNetFixed FixedMessage whose active flag is
 * false, and a cached DKNetFluid FluidMessage with zone 0. It then builds a DKTimezoneSetting
 * message holding "dst" and "zone" and queues it on the shared static transport. A failed send
 * sets that FixedMessage's active flag, which stops later refreshes from sending again.
 */
package jp.co.peldarel.dknetlib.info;

import java.util.HashMap;
import java.util.TimeZone;

import jp.co.peldarel.dknetlib.info.impl.BaseResult;
import jp.co.peldarel.dknetlib.info.impl.FixedMessage;
import jp.co.peldarel.dknetlib.info.impl.FluidMessage;
import jp.co.peldarel.dknetlib.info.impl.Message2;
import jp.co.peldarel.dknetlib.info.impl.MessageType;
import jp.co.peldarel.dknetlib.info.impl.RequestMode;
import jp.co.peldarel.dknetlib.info.impl.ResultCode;
import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.dknetlib.convert.ModeHolder;

public final class RefreshCallback implements ResponseCallback {
    final BaseResult target;
    final DeviceSession session;

    public RefreshCallback(DeviceSession deviceSession, BaseResult baseResult) {
        session = deviceSession;
        target = baseResult;
    }

    // Sends the phone's time zone to the device when the device reports none yet
    @Override
    public final void onSuccess(RequestInfo requestInfo, ResponseEnvelope getInfoResponse) {
        String.valueOf(requestInfo.getHeaders());
        String.valueOf(getInfoResponse.getStatus());
        getInfoResponse.getResult().getValues();
        // Non-OK statuses and targets that are not DeviceNodes do nothing.
        if (getInfoResponse.getStatus() == ResultCode.OK && (target instanceof DeviceNode)) {
            DeviceNode node = (DeviceNode) target;
            // Proceeds only when config.receiving is false.
            if (!node.config.receiving && (!node.config.receiving || !((String) node.getCredentialMap().get("lpw")).isEmpty())) {
                Result registryStatus = DeviceSession.listenerRegistry.findListener(target, MessageType.DKNetFixed);
                // No cached DKNetFixed result, or one of another class, also stops here.
                if ((registryStatus instanceof FixedMessage) && !((FixedMessage) registryStatus).active) {
                    Result testResponse = DeviceSession.listenerRegistry.findListener(target, MessageType.DKNetFluid);
                    if (testResponse instanceof FluidMessage && ((FluidMessage) testResponse).zone == 0) {
                        ModeHolder envelope = new ModeHolder();
                        envelope.id = RequestMode.TIMEZONE;
                        // Success changes nothing. On failure the cached FixedMessage is marked
                        // active, so the check above skips later attempts.
                        envelope.callback = new ResponseCallback() {
                            @Override
                            public void onSuccess(RequestInfo requestInfo, ResponseEnvelope getInfoResponse) {
                            }

                            @Override
                            public void onFailure(RequestInfo requestInfo, ResponseEnvelope getInfoResponse) {
                                Result fixedListener = DeviceSession.listenerRegistry.findListener(target, MessageType.DKNetFixed);
                                if (fixedListener instanceof FixedMessage) {
                                    ((FixedMessage) fixedListener).active = true;
                                }
                            }
                        };
                        DeviceSession deviceSession = session;
                        boolean dst = false;
                        // The phone's current default zone, read each time a refresh succeeds.
                        TimeZone tz = TimeZone.getDefault();

                        TimeZoneTable ttable = deviceSession.timeZones;
                        // Each table name is searched for inside the default zone's toString();
                        // the first entry in name order found there wins.
                        String str = tz.toString();
                        int index = -1;
                        int i = 0;
                        while (true) {
                            if (i >= ttable.entries.size()) {
                                break;
                            } else if (str.indexOf(ttable.entries.get(i).name) != -1) {
                                // Stored 1-based; the zone sent is the matching entry's id.
                                index = i + 1;
                                break;
                            } else {
                                i++;
                            }
                        }
                        // getEntry takes a 1-based position, so a match at list index i gives
                        // index i+1 and getEntry returns entries.get(i).
                        int zoneValue = index == -1 ? -1 : ttable.getEntry(index).id;
                        // With no match, the id of the region's getZoneCount entry is sent (entry
                        // 332 in name order for us). Unlisted regions give -1.
                        if (zoneValue < 0) {
                            // For jp, getZoneCount gives 361, so the id of entries.get(360) is
                            // sent.
                            zoneValue = TimeZoneTable.getZoneCount(deviceSession.region);
                            zoneValue = zoneValue > 0 ? ttable.getEntry(zoneValue).id : zoneValue;
                        }
                        HashMap<String, String> map = new HashMap<>();
                        // jp, eu, us and th send dst "1"; any other region sends "0".
                        switch (deviceSession.region) {
                            case jp:
                            case eu:
                            case us:
                            case th:
                                dst = true;
                                break;
                        }
                        map.put("dst", dst ? "1" : "0");
                        map.put("zone", String.valueOf(zoneValue));
                        Message2 body = new Message2();
                        body.setType(MessageType.DKTimezoneSetting);
                        body.setParams(map);
                        envelope.result = body;
                        // Queued through handleRequestRetry with the envelope carrying the
                        // TIMEZONE id, the message and the callback above.
                        DeviceSession.transport.handleRequestRetry(this.target, envelope);
                    }
                }
            }
        }
    }

    /**
     * A failed refresh does nothing.
     */
    @Override
    public final void onFailure(RequestInfo requestInfo, ResponseEnvelope getInfoResponse) {
    }
}
