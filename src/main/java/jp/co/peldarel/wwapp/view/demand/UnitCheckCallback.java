/*
 * Handles the control-info answer in the refresh chain. The unit's state is resolved with
 * UnitState.resolveWithDemand from the node and its read-only config flag. For states that allow
 * it, the model-info request is sent with ResendCallback; otherwise the unit is counted as
 * completed here. Trust errors post the logout dialog, and expiry or account errors show the
 * deferred dialog; neither counts the unit.
 */
package jp.co.peldarel.wwapp.view.demand;

import ao.peldarel.remoapp.MainActivity;

import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.info.ResponseCallback;
import jp.co.peldarel.dknetlib.info.ResponseEnvelope;
import jp.co.peldarel.dknetlib.info.impl.Envelope;
import jp.co.peldarel.dknetlib.info.impl.RequestMode;
import jp.co.peldarel.dknetlib.info.impl.ResultCode;
import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.dknetlib.convert.ModeHolder;
import jp.co.peldarel.wwapp.view.climate.UnitState;
import jp.co.peldarel.wwapp.view.common.DialogManager;

// Fetches the model information unless the unit is in an error, locked or updating state
final class UnitCheckCallback implements ResponseCallback {

    final DemandSender sender;
    final DeviceNode unit;

    UnitCheckCallback(DemandSender sender, DeviceNode unit) {
        this.sender = sender;
        this.unit = unit;
    }

    @Override
    public void onSuccess(RequestInfo req, ResponseEnvelope res) {
        ResultCode code = res.getStatus();
        if (code == ResultCode.TRUST_NG) {
            MainActivity.uiHandler.post(new TrustErrorRunnable(sender));
        } else if (code != ResultCode.EXPIRE && code != ResultCode.ACCOUNT_NG) {
            boolean shouldResend = true;
            // Only these five states stop the chain; any other state leaves shouldResend true.
            // Example: UNIT_LOCKED counts the unit now, while any unlisted state sends the
            // model-info request.
            switch (UnitState.resolveWithDemand(unit, unit.config.readOnly)) {
                case NETWORK_ERROR:
                case UNIT_ERROR:
                case COM_ERROR:
                case UNIT_LOCKED:
                case FW_UPDATE:
                    shouldResend = false;
                    break;
            }
            if (shouldResend) {
                Envelope env = new ModeHolder();
                env.id = RequestMode.MODEL_INFO;
                env.callback = new ResendCallback(sender, unit);
                // Without an activity nothing is sent, and the unit is not counted.
                if (sender.activity != null) {
                    DeviceSession.getTransport().handleRequest(unit, env);
                }
            } else {
                sender.completed++;
            }
            // In the resend branch the counter is unchanged here; the unit is counted further
            // along the chain.
            if (sender.completed == sender.state.pendingCount) {
                MainActivity.uiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        new StringBuilder().append(String.valueOf(sender.completed)).append(" : ")
                                .append(String.valueOf(sender.state.pendingCount));
                        sender.state.refreshContent();
                    }
                });
            }
        } else {
            DialogManager.getInstance().showDeferredDialog();
        }
    }

    @Override
    public void onFailure(RequestInfo req, ResponseEnvelope res) {

    }
}
