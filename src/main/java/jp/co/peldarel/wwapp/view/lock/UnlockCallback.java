/*
 * Receives the unit's reply to the lock-code request from LockCodeFragment and dispatches on its
 * status. An OK reply stores the code on the unit and as the unit's status listener text, waits
 * for the dispatcher to go idle, then, on the main handler, unlocks the status panel, refreshes
 * the other optional views and pops one back stack entry. Wrong-code, auth and trust errors and
 * every other status each post a small task that shows the matching message or dialog. Failures
 * are ignored.
 */
package jp.co.peldarel.wwapp.view.lock;

import android.view.View;

import ao.peldarel.remoapp.MainActivity;
import ao.peldarel.remoapp.R;

import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.info.ResponseCallback;
import jp.co.peldarel.dknetlib.info.ResponseEnvelope;
import jp.co.peldarel.dknetlib.info.impl.MessageType;
import jp.co.peldarel.dknetlib.info.impl.StatusMessage;
import jp.co.peldarel.wwapp.view.climate.ClimatePanel;

final class UnlockCallback implements ResponseCallback {
  /**
   * The fragment supplies the unit, views and fragment manager; pin is the code that was sent.
   */
  final LockCodeFragment fragment;
  final String pin;

  UnlockCallback(LockCodeFragment fragment, String pin) {
    this.fragment = fragment;
    this.pin = pin;
  }

  @Override
  public void onSuccess(RequestInfo info, ResponseEnvelope response) {
    switch (response.getStatus()) {
      case OK:
        this.fragment.unit.applyLockState(true, this.pin);
        // If no status listener is found for the unit, the resulting NullPointerException is
        // caught and the unlock goes on.
        try {
          ((StatusMessage) DeviceSession.getListenerRegistry().findListener(this.fragment.unit, MessageType.DKNetStatus)).text = this.pin;
        } catch (NullPointerException e1) {
        }
        // Wait until the session has no pending work
        while (DeviceSession.getDispatcher().isBusy()) {
          try {
            Thread.sleep(100);
          } catch (InterruptedException e) {
            getClass().getSimpleName();
          }
        }
        // The views are touched on the UI thread; this callback runs on a network thread.
        MainActivity.uiHandler.post(new Runnable() {
          @Override
          public void run() {
            // Shows the open-lock icon and the up and down buttons, hides the error icon and
            // clears the panel's locked and unavailable flags.
            if (fragment.statusPanel != null) {
              ClimatePanel panel = fragment.statusPanel;
              panel.passwordIcon.setImageResource(R.drawable.icon_password_open);
              panel.passwordIcon.setVisibility(View.VISIBLE);
              panel.upButton.setVisibility(View.VISIBLE);
              panel.downButton.setVisibility(View.VISIBLE);
              panel.errorIcon.setVisibility(View.INVISIBLE);
              panel.locked = false;
              panel.unavailable = false;
            }
            if (fragment.consumptionController != null) {
              fragment.consumptionController.refresh();
            }
            if (fragment.scheduleController != null) {
              fragment.scheduleController.showContentLayout();
            }
            // Popping returns to the previous screen; an IllegalStateException, such as after the
            // activity has saved its state, is caught and the post ends.
            if (fragment.fragmentManager.getBackStackEntryCount() > 0) {
              try {
                fragment.fragmentManager.popBackStack();
                return;
              } catch (IllegalStateException e) {
                fragment.getClass().getSimpleName();
                return;
              }
            }
          }
        });
        return;
      case LPW_NG:
        MainActivity.uiHandler.post(new WrongPasswordTask(this));
        return;
      case AUTH_NG:
        MainActivity.uiHandler.post(new AuthErrorTask(this));
        return;
      case TRUST_NG:
        MainActivity.uiHandler.post(new TrustErrorTask(this));
        return;
      // Every status not named above goes to ConnectionResultTask.
      default:
        MainActivity.uiHandler.post(new ConnectionResultTask(this));
        return;
    }
  }

  @Override
  public void onFailure(RequestInfo info, ResponseEnvelope response) {
  }
}
