/*
 * Shows the logout dialog for a TRUST_NG status. It can be built from either a PinSendCallback or
 * a ChangeIdFragment, and exactly one of the two fields is non-null.
 */
package jp.co.peldarel.wwapp.view.lock;

import jp.co.peldarel.wwapp.view.common.DialogManager;

/** 権限なしでログアウトダイアログを表示するRunnable */
final class ShowTrustErrorRunnable implements Runnable {
    final PinSendCallback callback;

    final ChangeIdFragment fragment;

    ShowTrustErrorRunnable(PinSendCallback callback) {
        this.callback = callback;
        this.fragment = null;
    }

    ShowTrustErrorRunnable(ChangeIdFragment fragment) {
        this.callback = null;
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // Only the ChangeIdFragment form first calls showLoadingDialog(false) on that fragment's
        // activity.
        if (fragment != null)
            fragment.mainActivity.showLoadingDialog(false);
        DialogManager.getInstance().showLogoutDialog(2);
    }
}
