/*
 * Routes the reply to the user ID and password change request sent by ChangeIdFragment. Both
 * callbacks read the response status and post each UI action to MainActivity.uiHandler as a
 * runnable holding the fragment, so every dialog runs on the UI thread. In onFailure an OK status
 * instead sends a BASIC_INFO request for the same device, and ReconnectCallback handles that
 * reply.
 */
package jp.co.peldarel.wwapp.view.lock;

import jp.co.peldarel.dknetlib.convert.ModeHolder;
import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.ResponseCallback;
import jp.co.peldarel.dknetlib.info.ResponseEnvelope;
import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.info.impl.Envelope;
import jp.co.peldarel.dknetlib.info.impl.RequestMode;
import jp.co.peldarel.dknetlib.info.impl.ResultCode;

import ao.peldarel.remoapp.MainActivity;

/** ロック変更時に返却されるコールバック */
final class ChangeIdCallback implements ResponseCallback {
    /**
     * Passed on to every runnable and to ReconnectCallback, which reach mainActivity,
     * fragmentManager and device through it.
     */
    final ChangeIdFragment fragment;

    ChangeIdCallback(ChangeIdFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(RequestInfo request, ResponseEnvelope response) {
        // ACCOUNT_NG posts the dialog that pops back on OK, and TRUST_NG and AUTH_NG post the
        // logout and restart dialogs. Any other status, including OK, falls to the retry dialog.
        final ResultCode result = response.getStatus();
        if (result == ResultCode.ACCOUNT_NG) {
            MainActivity.uiHandler.post(new ShowSuccessDialogRunnable(fragment));
        } else if (result == ResultCode.TRUST_NG) { // ログアウトダイアログ
            MainActivity.uiHandler.post(new ShowTrustErrorRunnable(fragment));
        } else if (result == ResultCode.AUTH_NG) { // 再起動ダイアログ
            MainActivity.uiHandler.post(new ShowAuthErrorRunnable(fragment));
        } else {
            // サーバーエラー、ネットワークエラー
            MainActivity.uiHandler.post(new ShowNetErrorRunnable(fragment));
        }
    }

    /**
     * 結果がOKの場合、ロック情報を再取得する。
     */
    @Override
    public void onFailure(RequestInfo request, ResponseEnvelope response) {
        final ResultCode result = response.getStatus();
        // No runnable is posted on this path, so the loading dialog stays up until
        // ReconnectCallback.onSuccess hides it.
        if (result == ResultCode.OK) {
            // ロック情報を再取得
            final Envelope envelope = new ModeHolder();
            envelope.id = RequestMode.BASIC_INFO;
            // 再取得したロック情報を変数に割り当てる
            envelope.callback = new ReconnectCallback(fragment);
            // This uses handleRequest (a read), with BASIC_INFO and no message set.
            DeviceSession.getTransport().handleRequest(fragment.device, envelope);
        } else if (result == ResultCode.TRUST_NG) { // ログアウトダイアログ
            MainActivity.uiHandler.post(new ShowTrustErrorRunnable(fragment));
        } else if (result == ResultCode.AUTH_NG) { // 再起動ダイアログ
            MainActivity.uiHandler.post(new ShowAuthErrorRunnable(fragment));
        } else {
            // サーバーエラー
            MainActivity.uiHandler.post(new ShowNetErrorRunnable(fragment));
        }
    }
}
