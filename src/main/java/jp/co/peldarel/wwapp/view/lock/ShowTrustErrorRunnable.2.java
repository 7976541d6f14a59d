package jp.co.peldarel.wwapp.view.lock;

import jp.co.peldarel.wwapp.view.common.DialogManager;

/** 権限なしでログアウトダイアログを表示するRunnable */
final class ShowTrustErrorRunnable implements Runnable {

    final ChangeIdFragment fragment;

    ShowTrustErrorRunnable(ChangeIdFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // This hides the loading dialog first, and the logout dialog then comes from the shared
        // DialogManager instance.
        fragment.mainActivity.showLoadingDialog(false);
        DialogManager.getInstance().showLogoutDialog(2);
    }
}
