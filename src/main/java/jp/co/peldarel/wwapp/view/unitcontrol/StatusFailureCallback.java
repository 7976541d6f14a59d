/*
 * Handles a failed status request on the UI handler. It shows the dialog or error that matches the
 * result code, hides the progress bar two seconds later, and reloads the fragment. When the shared
 * PollingTimers is ready and the updater is not stopped, it then restarts periodic polling on a
 * new Timer. Every status, including OK and the dialog cases, reaches the delayed hide, the reload
 * and the polling check.
 */
package jp.co.peldarel.wwapp.view.unitcontrol;

import android.view.View;

import ao.peldarel.remoapp.MainActivity;

import java.util.Timer;

import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.info.ResponseCallback;
import jp.co.peldarel.dknetlib.info.ResponseEnvelope;
import jp.co.peldarel.dknetlib.info.impl.MessageType;
import jp.co.peldarel.dknetlib.info.impl.ResultCode;
import jp.co.peldarel.dknetlib.info.impl.StatusMessage;
import jp.co.peldarel.wwapp.helper.StateChecker;
import jp.co.peldarel.wwapp.view.common.DialogManager;

final class StatusFailureCallback implements ResponseCallback {
    /**
     * Shared updater; its unit, view, progress bar, timer and stopped flag are all used by the
     * failure handling.
     */
    final ControlStatusUpdater controller;

    StatusFailureCallback(ControlStatusUpdater updater) {
        this.controller = updater;
    }

    @Override
    public final void onSuccess(RequestInfo requestInfo, ResponseEnvelope responseEnvelope) {
        // nothing to handle
    }

    @Override
    public final void onFailure(final RequestInfo request, ResponseEnvelope response) {
        final ControlStatusUpdater controller = this.controller;
        // Read on the calling thread and captured as final for the UI runnable.
        final ResultCode status = response.getStatus();
        String.valueOf(request.getHeaders());
        String.valueOf(status);
        response.getResult().getValues();
        MainActivity.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // OK adds nothing here. PARAM_NG, which the other callbacks in this package do not
                // handle, shows the step dialog with 0.
                switch (status) {
                    case OK:
                        break;
                    case LPW_NG:
                        // Same lock handling as the CONTROL_INFO reply: lock the unit, blank its
                        // status text if a listener exists, then show the lock dialog.
                        controller.unit.applyLockState(true, "");
                        try {
                            ((StatusMessage) DeviceSession.getListenerRegistry().findListener(controller.unit, MessageType.DKNetStatus)).text = "";
                        } catch (NullPointerException e) {
                            // Text not available
                        }
                        controller.view.showUnitLockedDialog();
                        break;
                    case PARAM_NG:
                        DialogManager.getInstance().showStepDialog(0);
                        break;
                    case AUTH_NG:
                        if (StateChecker.isFlagged(request)) {
                            DialogManager.getInstance().showRestartDialog(2);
                        } else {
                            DialogManager.getInstance().showBackStackDialog();
                        }
                        break;
                    case UNKNOWN:
                        controller.view.showNetworkErrorDialog();
                        break;
                    case TRUST_NG:
                        // Posted again from inside the UI runnable, so the logout dialog runs
                        // after work that is already queued.
                        MainActivity.uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                DialogManager.getInstance().showLogoutDialog(2);
                            }
                        });
                        break;
                    case EXPIRE:
                    case ACCOUNT_NG:
                        DialogManager.getInstance().showDeferredDialog();
                        break;
                    default:
                        controller.view.handleError();
                        break;
                }

                final ControlStatusUpdater updater = controller;
                // The hide waits 2000 ms, so the bar stays visible for two seconds after the
                // dialogs and the reload.
                MainActivity.uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updater.progressBar.setVisibility(View.GONE);
                    }
                }, 2000);

                // Runs for every status, including the error cases above, before the polling
                // check.
                controller.view.loadAll();

                // Polling is restarted only while ready is set and the screen has not been left.
                // It is cancelled first, ready is cleared, and a fresh Timer is assigned, since a
                // java.util.Timer that has been cancelled cannot schedule further tasks.
                if (controller.timer.ready && !controller.stopped) {
                    PollingTimers pollingTimers = controller.timer;
                    pollingTimers.cancelPolling();
                    pollingTimers.ready = false;
                    pollingTimers.pollTimer = new Timer();
                    pollingTimers.startPeriodicPolling();
                } else {
                    controller.getClass().getSimpleName();
                }
            }
        });
    }
}
