/*
 * Ends the per-node chain once CONTROL_INFO has replied. It moves to the UI handler, reads the
 * node's stored basic, control and sensor info, and adds the node to the demo list (unitAdapter)
 * or the live list (unitList). When no session is active, it hands the node to FallbackLoader
 * instead. Each added node increments the poller's shared refreshedCount, and the node that brings
 * the count to unitCount, after onComplete has set waiting, calls applyStatus. For readOnly nodes
 * it also copies the group and holiday flags from the basic info onto the node.
 */
package jp.co.peldarel.wwapp.view.climate;

import ao.peldarel.remoapp.MainActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.info.ResponseCallback;
import jp.co.peldarel.dknetlib.info.ResponseEnvelope;
import jp.co.peldarel.dknetlib.info.impl.MessageType;
import jp.co.peldarel.dknetlib.info.impl.ResultCode;
import jp.co.peldarel.wwapp.view.common.DialogManager;

/**
 * Last step of the chain: after CONTROL_INFO replies, reads the stored info blocks on the UI thread
 * and adds the node to the matching list.
 */
final class InfoLoadCallback implements ResponseCallback {
    final UnitStatusPoller poller;
    final DeviceNode node;

    InfoLoadCallback(UnitStatusPoller poller, DeviceNode node) {
        this.poller = poller;
        this.node = node;
    }

    @Override
    public final void onSuccess(final RequestInfo request, final ResponseEnvelope response) {
        if (response.getStatus() != ResultCode.EXPIRE && response.getStatus() != ResultCode.ACCOUNT_NG) {
            // The work is posted to the UI handler, so list changes and the shared counter are
            // touched on the handler's thread.
            MainActivity.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    HashMap basicInfo = new HashMap();
                    HashMap controlInfo = new HashMap();
                    HashMap sensorInfo = new HashMap();
                    HashMap modelInfo = new HashMap();
                    // Any null along the way, such as a missing listener or a missing "en_grp"
                    // value, aborts the rest of this block. Maps read before that point keep their
                    // values, and the node is still processed below.
                    try {
                        basicInfo = DeviceSession.getListenerRegistry().findListener(InfoLoadCallback.this.node, MessageType.DKBasicInfo).getValues();
                        controlInfo = DeviceSession.getListenerRegistry().findListener(InfoLoadCallback.this.node, MessageType.DKControlInfo).getValues();
                        sensorInfo = DeviceSession.getListenerRegistry().findListener(InfoLoadCallback.this.node, MessageType.DKSensorInfo).getValues();
                        modelInfo = DeviceSession.getListenerRegistry().findListener(InfoLoadCallback.this.node, MessageType.DKModelInfo).getValues();
                        boolean f;
                        if (InfoLoadCallback.this.node.config.readOnly) {
                            if (basicInfo.containsKey("grp_name")) {
                                String value = "";
                                try {
                                    // If UTF-8 decoding is unsupported, the group name stays
                                    // empty.
                                    value = URLDecoder.decode((String)basicInfo.get("grp_name"), "UTF-8");
                                } catch (UnsupportedEncodingException uee) {

                                }
                                // A value of "1" turns the group flag on; any other value turns it
                                // off.
                                f = basicInfo.get("en_grp").equals("1");
                                InfoLoadCallback.this.node.applyOnline(f, value);
                            }
                            if (basicInfo.containsKey("en_hol")) {
                                f = basicInfo.get("en_hol").equals("1");
                                // UnitState.resolveWithDemand reports HOLIDAY from secured when no
                                // error code is set.
                                InfoLoadCallback.this.node.config.secured = f;
                            }
                        }
                    } catch (NullPointerException e) {
                        // 取れない場合あり
                    }

                    if (MainActivity.getNetController().loginOverride.enabled) {
                        // In demo mode, inactive nodes are neither added nor counted.
                        if (!InfoLoadCallback.this.node.config.readOnly) { return; }
                        // Demo mode lists nodes in unitAdapter; the live branches below use
                        // unitList.
                        InfoLoadCallback.this.poller.unitAdapter.addOrUpdateUnit(sensorInfo, controlInfo, basicInfo, InfoLoadCallback.this.node);
                        InfoLoadCallback.this.poller.refreshedCount++;
                        // waiting stays false until onComplete has set unitCount, so early replies
                        // only count. E.g. with unitCount 4, the fourth counted node resets the
                        // counter and applies this reply's status.
                        if (InfoLoadCallback.this.poller.waiting && InfoLoadCallback.this.poller.refreshedCount >= InfoLoadCallback.this.poller.unitCount) {
                            InfoLoadCallback.this.poller.refreshedCount = 0;
                            InfoLoadCallback.this.poller.applyStatus(response.getStatus());
                        }
                    } else {
                        // Without a session (LAN discovery), counting is left to FallbackLoader, which
                        // handles inactive nodes.
                        if (!MainActivity.getNetController().isSessionActive()) {
                            // FallbackLoader is posted rather than run inline, so it runs after
                            // this task finishes and reads the info blocks itself.
                            MainActivity.uiHandler.post(new FallbackLoader(InfoLoadCallback.this.poller, InfoLoadCallback.this.node));
                        } else {
                            // As in demo mode, a node whose readOnly flag is false returns here
                            // before being added or counted.
                            if (!InfoLoadCallback.this.node.config.readOnly) { return; }
                            InfoLoadCallback.this.poller.unitList.addOrUpdateUnit(sensorInfo, controlInfo, basicInfo, InfoLoadCallback.this.node);
                            InfoLoadCallback.this.poller.refreshedCount++;
                            if (InfoLoadCallback.this.poller.waiting && InfoLoadCallback.this.poller.refreshedCount >= InfoLoadCallback.this.poller.unitCount) {
                                InfoLoadCallback.this.poller.refreshedCount = 0;
                                InfoLoadCallback.this.poller.applyStatus(response.getStatus());
                            }
                        }
                    }
                }
            });
        } else {
            DialogManager.getInstance().showDeferredDialog();
        }
    }

    @Override
    public final void onFailure(RequestInfo request, ResponseEnvelope response) {
    }
}
