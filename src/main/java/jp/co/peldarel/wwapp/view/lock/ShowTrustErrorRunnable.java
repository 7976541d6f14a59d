package jp.co.peldarel.wwapp.view.lock;

import jp.co.peldarel.wwapp.view.common.DialogManager;

final class ShowTrustErrorRunnable implements Runnable {
    final PinSendCallback callback;

    ShowTrustErrorRunnable(PinSendCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        // The callback is unused; the shared DialogManager shows the logout dialog for a trust
        // failure.
        DialogManager.getInstance().showLogoutDialog(2);
    }
}
