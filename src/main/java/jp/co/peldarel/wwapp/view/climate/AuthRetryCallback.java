/*
 * Forms the second link of the per-node request chain started in UnitStatusPoller.onReceive. The
 * same ModeHolder is relabelled and resent, so each node's info blocks are fetched one after
 * another. A reply with EXPIRE or ACCOUNT_NG stops the chain for that node and raises the deferred
 * dialog instead.
 */
package jp.co.peldarel.wwapp.view.climate;

import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.dknetlib.convert.ModeHolder;
import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.info.ResponseCallback;
import jp.co.peldarel.dknetlib.info.ResponseEnvelope;
import jp.co.peldarel.dknetlib.info.impl.RequestMode;
import jp.co.peldarel.dknetlib.info.impl.ResultCode;
import jp.co.peldarel.wwapp.view.common.DialogManager;

/**
 * Second step of the per-node chain: after SENSOR_INFO replies, sends MODEL_INFO on the same
 * holder, with InfoCallback as the next step.
 */
final class AuthRetryCallback implements ResponseCallback {
    final UnitStatusPoller poller;
    final DeviceNode node;
    final ModeHolder holder;

    AuthRetryCallback(UnitStatusPoller poller, DeviceNode node, ModeHolder holder) {
        this.poller = poller;
        this.node = node;
        this.holder = holder;
    }

    @Override
    public final void onSuccess(RequestInfo request, ResponseEnvelope response) {
        // Only these two session-level result codes stop the chain. Any other status, including
        // LPW_NG, lets the MODEL_INFO request go out.
        if (response.getStatus() != ResultCode.EXPIRE && response.getStatus() != ResultCode.ACCOUNT_NG) {
            this.holder.id = RequestMode.MODEL_INFO;
            // Overwriting id and callback on the shared holder is what moves the chain to its next
            // step.
            this.holder.callback = new InfoCallback(this.poller, this.node, this.holder);
            DeviceSession.getTransport().handleRequest(this.node, this.holder);
        } else {
            DialogManager.getInstance().showDeferredDialog();
        }
    }

    @Override
    public final void onFailure(RequestInfo request, ResponseEnvelope response) {
    }
}
