/*
 * Posted to the UI thread by ChangeIdCallback and ReconnectCallback for an AUTH_NG status. It
 * hides the loading dialog, then shows DialogManager's restart dialog.
 */
package jp.co.peldarel.wwapp.view.lock;

import jp.co.peldarel.wwapp.view.common.DialogManager;

/** 認証エラー再起動ダイアログを表示するRunnable */
final class ShowAuthErrorRunnable implements Runnable {

    final ChangeIdFragment fragment;

    ShowAuthErrorRunnable(ChangeIdFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.mainActivity.showLoadingDialog(false);
        DialogManager.getInstance().showRestartDialog(2);
    }
}
