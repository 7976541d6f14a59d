/*
 * Handles the answer to a request for one unit and, unless the status is a trust, expiry or
 * account error, starts the follow-up chain: a control-info request here, then UnitCheckCallback,
 * ResendCallback and PostSendCallback, ending in ApplyRunnable on the UI thread. Each step's
 * callback issues the next request.
 */
package jp.co.peldarel.wwapp.view.demand;

import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.info.ResponseCallback;
import jp.co.peldarel.dknetlib.info.ResponseEnvelope;
import jp.co.peldarel.dknetlib.info.impl.Envelope;
import jp.co.peldarel.dknetlib.info.impl.RequestMode;
import jp.co.peldarel.dknetlib.info.impl.ResultCode;
import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.dknetlib.convert.ModeHolder;
import jp.co.peldarel.wwapp.view.common.DialogManager;

import ao.peldarel.remoapp.MainActivity;

// On success, fetches the unit status
final class ApplyCallback implements ResponseCallback {

    final DemandSender sender;
    final DeviceNode unit;

    ApplyCallback(DemandSender sender, DeviceNode unit) {
        this.sender = sender;
        this.unit = unit;
    }

    @Override
    public void onSuccess(RequestInfo req, ResponseEnvelope res) {
        ResultCode code = res.getStatus();

        if (code == ResultCode.TRUST_NG) {
            // The trust error dialog is posted to the UI handler, but the expiry or account dialog
            // is shown directly from the calling thread.
            MainActivity.uiHandler.post(new TrustErrorRunnable(sender));
        } else if (code == ResultCode.EXPIRE || code == ResultCode.ACCOUNT_NG) {
            DialogManager.getInstance().showDeferredDialog();
        } else {

            // Fetch the unit status next
            Envelope env = new ModeHolder();
            env.id = RequestMode.CONTROL_INFO;
            env.callback = new UnitCheckCallback(sender, unit);
            // With no activity the request is not sent, so the chain stops here for this unit.
            if (sender.activity != null) {
                DeviceSession.getTransport().handleRequest(unit, env);
            }
        }
    }

    @Override
    public void onFailure(RequestInfo req, ResponseEnvelope res) {

    }
}
