/*
 * Handles the reply to the BASIC_INFO fetch that ChangeIdCallback sends after an OK status.
 * onSuccess first posts a hide of the loading dialog. On OK it writes the returned id, port and pw
 * into the fragment's device. TRUST_NG and AUTH_NG post their dialogs and return. OK and any other
 * status end by popping the back stack to the entry at index 2, but only while MainActivity is in
 * the foreground.
 */
package jp.co.peldarel.wwapp.view.lock;

import ao.peldarel.remoapp.MainActivity;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.info.ResponseCallback;
import jp.co.peldarel.dknetlib.info.ResponseEnvelope;
import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.info.impl.ResultCode;

/** ロック情報取得時に返却されるコールバック */
final class ReconnectCallback implements ResponseCallback {

    final ChangeIdFragment fragment;

    ReconnectCallback(ChangeIdFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(RequestInfo request, ResponseEnvelope response) {
        MainActivity.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                fragment.mainActivity.showLoadingDialog(false);
            }
        });
        ResultCode result = response.getStatus();
        if (result == ResultCode.OK) {
            // ロック情報をメンバーに設定
            HashMap<String, String> params = response.getResult().getValues();
            // Runs on the calling thread, not through uiHandler. A missing key makes HashMap.get
            // pass null for that argument.
            fragment.device.applyConnection(true, params.get("id"),
                    params.get("port"), params.get("pw"));
        } else if (result == ResultCode.TRUST_NG) { // ログアウトダイアログ
            MainActivity.uiHandler.post(new ShowTrustErrorRunnable(fragment));
            return;
        } else if (result == ResultCode.AUTH_NG) { // 再起動ダイアログ
            MainActivity.uiHandler.post(new ShowAuthErrorRunnable(fragment));
            return;
        }
        if (MainActivity.isInForeground()) {
            // With flags 0, every state above the entry at index 2 is popped and that entry stays.
            // getBackStackEntryAt(2) needs at least three entries on the stack.
            fragment.fragmentManager.popBackStack(
                    fragment.fragmentManager.getBackStackEntryAt(2).getId(), 0);
        }
    }

    @Override
    public void onFailure(RequestInfo request, ResponseEnvelope response) {
        // 何もしない
    }
}
