/*
 * Handles the reply to the password change sent by ChangePasswordFragment. onSuccess ignores the
 * response, and onFailure branches on its status. Each branch posts to MainActivity.uiHandler and
 * hides the loading dialog, either directly or through the posted runnable. OK pops back to the
 * previous screen and ACCOUNT_NG offers to clear the three fields. TRUST_NG and AUTH_NG show the
 * logout and restart dialogs, and any other status shows the retry dialog.
 */
package jp.co.peldarel.wwapp.view.lock;

import ao.peldarel.remoapp.MainActivity;

import jp.co.peldarel.dknetlib.info.ResponseCallback;
import jp.co.peldarel.dknetlib.info.ResponseEnvelope;
import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.info.impl.ResultCode;
import jp.co.peldarel.wwapp.view.common.DialogManager;

/** 変更ボタン押下時に返却されるコールバック */
final class ChangePasswordCallback implements ResponseCallback {
    /**
     * Read on the UI thread by the posted runnables for its mainActivity, fragmentManager and text
     * fields.
     */
    final ChangePasswordFragment fragment;

    ChangePasswordCallback(ChangePasswordFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(RequestInfo request, ResponseEnvelope response) {
        // 何もしない
    }

    @Override
    public void onFailure(RequestInfo request, ResponseEnvelope response) {
        ResultCode result = response.getStatus();
        if (result == ResultCode.OK) {
            // 正常：前の画面へ戻る
            MainActivity.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    fragment.mainActivity.showLoadingDialog(false);
                    // Runs inside the posted runnable, so the back stack is popped on the UI
                    // thread right after the loading dialog is hidden.
                    fragment.fragmentManager.popBackStack();
                }
            });
        } else if (result == ResultCode.ACCOUNT_NG) {
            // ユーザーID/パスワード不一致
            MainActivity.uiHandler.post(new ShowResetDialogRunnable(fragment));
        } else if (result == ResultCode.TRUST_NG) {
            // 権限なし
            MainActivity.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    fragment.mainActivity.showLoadingDialog(false);
                    DialogManager.getInstance().showLogoutDialog(2);
                }
            });
        } else if (result == ResultCode.AUTH_NG) {
            // 認証エラー
            MainActivity.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    fragment.mainActivity.showLoadingDialog(false);
                    DialogManager.getInstance().showRestartDialog(2);
                }
            });
        } else {
            // サーバーエラー
            MainActivity.uiHandler.post(new ShowServerErrorRunnable(fragment));
        }
    }
}
