/*
 * Posted for an AUTH_NG reply to the control request; it shows DialogManager's back-stack dialog
 * and never reads the stored callback.
 */
package jp.co.peldarel.wwapp.view.lock;

import jp.co.peldarel.wwapp.view.common.DialogManager;

final class ShowAuthFailedRunnable implements Runnable {
    final PinSendCallback callback;

    ShowAuthFailedRunnable(PinSendCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        DialogManager.getInstance().showBackStackDialog();
    }
}
