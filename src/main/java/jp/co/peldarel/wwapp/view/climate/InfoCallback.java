/*
 * Forms the third link of the per-node chain. On a reply other than EXPIRE or ACCOUNT_NG, it marks
 * the node locked when the status is LPW_NG, then resends the shared holder as CONTROL_INFO with
 * InfoLoadCallback attached. A session-level failure stops the chain and shows the deferred
 * dialog.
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
 * Third step: after MODEL_INFO replies, sends CONTROL_INFO on the same holder, with
 * InfoLoadCallback as the next step.
 */
final class InfoCallback implements ResponseCallback {
    final UnitStatusPoller poller;
    final DeviceNode node;
    final ModeHolder holder;

    InfoCallback(UnitStatusPoller poller, DeviceNode node, ModeHolder holder) {
        this.poller = poller;
        this.node = node;
        this.holder = holder;
    }

    @Override
    public final void onSuccess(RequestInfo request, ResponseEnvelope response) {
        if (response.getStatus() != ResultCode.EXPIRE && response.getStatus() != ResultCode.ACCOUNT_NG) {
            // An LPW_NG reply locks the node but does not stop the chain, so the node still
            // reaches the listing step.
            if (response.getStatus() == ResultCode.LPW_NG) {
                this.node.applyLockState(true, "");
            }

            // The same ModeHolder keeps travelling down the chain.
            final ModeHolder requestBase = this.holder;
            requestBase.id = RequestMode.CONTROL_INFO;
            // InfoLoadCallback takes no holder, because it is the final step and sends no further
            // request.
            requestBase.callback = new InfoLoadCallback(this.poller, this.node);
            DeviceSession.getTransport().handleRequest(this.node, requestBase);
        } else {
            DialogManager.getInstance().showDeferredDialog();
        }
    }

    @Override
    public final void onFailure(RequestInfo request, ResponseEnvelope response) {
    }
}
