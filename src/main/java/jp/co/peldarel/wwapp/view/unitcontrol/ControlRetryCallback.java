/*
 * Decides what to do after a failed request from its result code. For AUTH_NG it posts the restart
 * or back-stack dialog to the UI handler, and for TRUST_NG it posts the logout dialog. For EXPIRE
 * and ACCOUNT_NG it shows the deferred dialog straight from the calling thread. Any other status
 * waits one second and then calls requestControlInfo on the shared ControlStatusUpdater. Success
 * is ignored, so only a failure can trigger that retry.
 */
package jp.co.peldarel.wwapp.view.unitcontrol;

import ao.peldarel.remoapp.MainActivity;

import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.info.ResponseCallback;
import jp.co.peldarel.dknetlib.info.ResponseEnvelope;
import jp.co.peldarel.dknetlib.info.impl.ResultCode;
import jp.co.peldarel.wwapp.helper.StateChecker;
import jp.co.peldarel.wwapp.view.common.DialogManager;

final class ControlRetryCallback implements ResponseCallback {
    /**
     * Updater whose requestControlInfo is rerun on retry; set once in the constructor and never
     * replaced.
     */
    final ControlStatusUpdater controller;

    ControlRetryCallback(ControlStatusUpdater updater) {
        this.controller = updater;
    }

    @Override
    public final void onSuccess(RequestInfo requestInfo, ResponseEnvelope responseEnvelope) {
        // nothing to handle
    }

    @Override
    public final void onFailure(final RequestInfo request, ResponseEnvelope response) {
        final ControlStatusUpdater controller = this.controller;
        final ResultCode status = response.getStatus();
        String.valueOf(request.getHeaders());
        String.valueOf(status);
        response.getResult().getValues();

        // A flagged request gets the restart dialog with argument 2 and any other request gets the
        // back-stack dialog; the choice is made inside the posted runnable.
        if (status == ResultCode.AUTH_NG) {
            MainActivity.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (StateChecker.isFlagged(request)) {
                        DialogManager.getInstance().showRestartDialog(2);
                    } else {
                        DialogManager.getInstance().showBackStackDialog();
                    }
                }
            });

        } else if (status == ResultCode.TRUST_NG) {
            MainActivity.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    DialogManager.getInstance().showLogoutDialog(2);
                }
            });

        } else if (status == ResultCode.EXPIRE || status == ResultCode.ACCOUNT_NG) {
            // Unlike the two branches above, this calls the dialog manager directly instead of
            // posting to the UI handler.
            DialogManager.getInstance().showDeferredDialog();

        } else {
            // Blocks the calling thread for 1000 ms before retrying. An interrupt ends
            // the wait and skips the retry.
            try { Thread.sleep(1000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }

            // Reached only after the full wait; restarts the CONTROL_INFO then BASIC_INFO sequence
            // from its first request.
            controller.requestControlInfo();
        }
    }
}
