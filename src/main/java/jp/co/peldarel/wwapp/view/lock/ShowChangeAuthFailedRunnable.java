/*
 * Set-code counterpart of ShowAuthFailedRunnable: an AUTH_NG reply shows DialogManager's
 * back-stack dialog, and the stored callback is never read.
 */
package jp.co.peldarel.wwapp.view.lock;

import jp.co.peldarel.wwapp.view.common.DialogManager;

final class ShowChangeAuthFailedRunnable implements Runnable {
    final ChangePinCallback callback;

    ShowChangeAuthFailedRunnable(final ChangePinCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        DialogManager.getInstance().showBackStackDialog();
    }
}
