/*
 * Posted by ChangePinCallback for a TRUST_NG status; it shows DialogManager's logout dialog with
 * argument 2 and never reads the callback.
 */
package jp.co.peldarel.wwapp.view.lock;

import jp.co.peldarel.wwapp.view.common.DialogManager;

final class ShowChangeTrustErrorRunnable implements Runnable {
    final ChangePinCallback callback;

    ShowChangeTrustErrorRunnable(final ChangePinCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        DialogManager.getInstance().showLogoutDialog(2);
    }
}
