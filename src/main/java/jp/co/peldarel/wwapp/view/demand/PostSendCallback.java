/*
 * Handles the answer to a configuration fetch for one unit. For any status other than trust,
 * expiry or account error, it hands the unit to ApplyRunnable on the UI thread, which builds the
 * list item from the cached setting. It is reached both from DemandSender after a send and from
 * ResendCallback.
 */
package jp.co.peldarel.wwapp.view.demand;

import ao.peldarel.remoapp.MainActivity;

import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.info.ResponseCallback;
import jp.co.peldarel.dknetlib.info.ResponseEnvelope;
import jp.co.peldarel.dknetlib.info.impl.ResultCode;
import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.wwapp.view.common.DialogManager;

// Builds the unit's list item once the demand setting has been fetched
final class PostSendCallback implements ResponseCallback {

    final DemandSender sender;
    final DeviceNode unit;

    PostSendCallback(DemandSender sender, DeviceNode unit) {
        this.sender = sender;
        this.unit = unit;
    }

    @Override
    public void onSuccess(RequestInfo req, ResponseEnvelope res) {
        ResultCode code = res.getStatus();

        // Trust, expiry and account errors end the chain for this unit without counting it toward
        // sender.completed.
        if (code == ResultCode.TRUST_NG) {
            MainActivity.uiHandler.post(new TrustErrorRunnable(sender));
        } else if (code == ResultCode.EXPIRE || code == ResultCode.ACCOUNT_NG) {
            DialogManager.getInstance().showDeferredDialog();
        } else {
            String.valueOf(req.getHeaders());
            String.valueOf(res.getStatus());
            res.getResult().getValues();

            String.valueOf(unit);
            // Posted rather than run here because ApplyRunnable creates views and refreshes the
            // fragment.
            MainActivity.uiHandler.post(new ApplyRunnable(sender, unit));
        }
    }

    @Override
    public void onFailure(RequestInfo req, ResponseEnvelope res) {

    }
}
