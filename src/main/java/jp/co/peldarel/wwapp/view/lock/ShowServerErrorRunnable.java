/*
 * Posted by ChangePasswordCallback for any status without its own branch. It hides the loading
 * dialog and shows DialogManager's retry dialog with argument 1.
 */
package jp.co.peldarel.wwapp.view.lock;

import jp.co.peldarel.wwapp.view.common.DialogManager;

/** サーバーエラーアラートを表示するRunnable */
final class ShowServerErrorRunnable implements Runnable {

    final ChangePasswordFragment fragment;

    ShowServerErrorRunnable(ChangePasswordFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.mainActivity.showLoadingDialog(false);
        DialogManager.getInstance().showRetryDialog(1);
    }
}
