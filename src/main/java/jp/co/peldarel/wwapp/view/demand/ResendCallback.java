/*
 * Handles the model-info answer in the refresh chain. The unit's capability is loaded from the
 * event bus by its first endpoint. Units without demand control are counted here. Units with
 * demand control go on to PostSendCallback and are counted later, in ApplyRunnable. A failed
 * request also counts the unit, so the batch can still reach state.pendingCount.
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
import jp.co.peldarel.dknetlib.a.a.state.DeviceCapability;
import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.dknetlib.convert.ModeHolder;
import jp.co.peldarel.wwapp.view.common.DialogManager;

// Fetches the demand setting when the unit supports demand control, otherwise counts it as done
final class ResendCallback implements ResponseCallback {

    final DemandSender sender;
    final DeviceNode unit;

    ResendCallback(DemandSender sender, DeviceNode unit) {
        this.sender = sender;
        this.unit = unit;
    }

    @Override
    public void onSuccess(RequestInfo req, ResponseEnvelope res) {
        ResultCode code = res.getStatus();
        if (code == ResultCode.TRUST_NG) {
            MainActivity.uiHandler.post(new TrustErrorRunnable(sender));
        } else if (code != ResultCode.EXPIRE && code != ResultCode.ACCOUNT_NG) {
            String.valueOf(req.getHeaders());
            String.valueOf(res.getStatus());
            res.getResult().getValues();

            // Requires a non-empty unit.endpoints and a DeviceCapability from the bus; otherwise
            // get(0) or the cast throws.
            DeviceCapability cap = (DeviceCapability) DeviceSession.getEventBus().load(unit.endpoints.get(0));
            if (cap.hasDemandControl()) {
                Envelope env = new ModeHolder();
                env.id = RequestMode.CONFIG;
                env.callback = new PostSendCallback(sender, unit);
                if (sender.activity != null) {
                    DeviceSession.getTransport().handleRequest(unit, env);
                }
            } else {
                sender.completed++;
            }

            // Runs after both branches; in the request branch the counter is unchanged here,
            // because ApplyRunnable counts the unit later.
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
            // Expiry or account errors show the deferred dialog and leave the unit uncounted.
            DialogManager.getInstance().showDeferredDialog();
        }
    }

    @Override
    public void onFailure(RequestInfo req, ResponseEnvelope res) {
        // A failed request still counts the unit, so the batch can finish.
        sender.completed++;
        if (sender.completed == sender.state.pendingCount) {
            MainActivity.uiHandler.post(new Runnable() {

                @Override
                public void run() {
                    sender.state.refreshContent();
                }
            });
        }
    }
}
