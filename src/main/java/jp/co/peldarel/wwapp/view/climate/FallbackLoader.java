/*
 * Adds one node to the live unit list from the info blocks already held by the listener registry,
 * and counts it toward the current poll round; InfoLoadCallback posts it when no session is
 * active. It shares refreshedCount, unitCount and waiting with UnitStatusPoller, and calls
 * applyStatus once the count reaches unitCount after onComplete has set waiting.
 */
package jp.co.peldarel.wwapp.view.climate;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.impl.MessageType;
import jp.co.peldarel.dknetlib.info.impl.StatusMessage;

/**
 * Posted by InfoLoadCallback in local mode without a session; adds the node to
 * unitList and counts it toward applying the poll.
 */
final class FallbackLoader implements Runnable {
    final UnitStatusPoller poller;
    final DeviceNode node;

    FallbackLoader(UnitStatusPoller poller, DeviceNode node) {
        this.poller = poller;
        this.node = node;
    }

    @Override
    public final void run() {
        HashMap basicInfo = new HashMap();
        HashMap controlInfo = new HashMap();
        HashMap sensorInfo = new HashMap();
        HashMap modelInfo = new HashMap();

        // A missing listener throws on getValues. Maps read before the failure keep their values
        // and the rest stay empty, so the node is still added below.
        try {
            basicInfo = DeviceSession.getListenerRegistry().findListener(this.node, MessageType.DKBasicInfo).getValues();
            controlInfo = DeviceSession.getListenerRegistry().findListener(this.node, MessageType.DKControlInfo).getValues();
            sensorInfo = DeviceSession.getListenerRegistry().findListener(this.node, MessageType.DKSensorInfo).getValues();
            modelInfo = DeviceSession.getListenerRegistry().findListener(this.node, MessageType.DKModelInfo).getValues();
        } catch (NullPointerException e) {
            // 取れない場合あり
        }

        // The DKNetStatus result code goes to applyStatus, or null when no status message is
        // registered.
        StatusMessage status = (StatusMessage) DeviceSession.getListenerRegistry().findListener(this.node, MessageType.DKNetStatus);
        // Only nodes whose readOnly flag is false are added and counted here, the reverse of the
        // session path in InfoLoadCallback.
        if (!this.node.config.readOnly) {
            this.poller.unitList.addOrUpdateUnit(sensorInfo, controlInfo, basicInfo, this.node);
            this.poller.refreshedCount++;
            // The counter is reset before applyStatus so the next round starts at zero; e.g. with
            // unitCount 3, the third node to arrive triggers the update.
            if (this.poller.waiting && this.poller.refreshedCount >= this.poller.unitCount) {
                this.poller.refreshedCount = 0;
                this.poller.applyStatus(status != null ? status.resultCode : null);
            }
        }
    }
}
