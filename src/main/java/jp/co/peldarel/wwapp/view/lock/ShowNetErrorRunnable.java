/*
 * Posted by ChangeIdCallback for any status without its own branch. It hides the loading dialog
 * and shows DialogManager's retry dialog with argument 2, where ShowServerErrorRunnable passes 1.
 */
package jp.co.peldarel.wwapp.view.lock;

import jp.co.peldarel.wwapp.view.common.DialogManager;

/** ネットワークエラーダイアログを表示するRunnable */
final class ShowNetErrorRunnable implements Runnable {

    final ChangeIdFragment fragment;

    ShowNetErrorRunnable(ChangeIdFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.mainActivity.showLoadingDialog(false);
        DialogManager.getInstance().showRetryDialog(2);
    }
}
