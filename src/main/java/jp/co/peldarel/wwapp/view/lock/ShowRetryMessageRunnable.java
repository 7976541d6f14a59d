/*
 * Control-path counterpart of ShowChangeRetryRunnable. PinSendCallback posts it for an UNKNOWN
 * status when the device config is readOnly, and it shows the retry notice in a dialog whose OK
 * pops back through PopDialogClickListener.
 */
package jp.co.peldarel.wwapp.view.lock;

import android.app.AlertDialog;

import ao.peldarel.remoapp.R;

final class ShowRetryMessageRunnable implements Runnable {
    final PinSendCallback callback;

    ShowRetryMessageRunnable(PinSendCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        // 自動リトライ中を伝えるダイアログを表示する
        LockCodeFragment2 fragment = callback.fragment;
        // Skipped for a detached fragment, whose activity and strings are unavailable.
        if (fragment.isAdded()) {
            AlertDialog.Builder alert = new AlertDialog.Builder(fragment.getActivity());
            alert.setTitle(fragment.getString(R.string.error_msg));
            alert.setMessage(fragment.getString(R.string.connect_retry));
            alert.setPositiveButton(fragment.getString(R.string.common_ok), new PopDialogClickListener(fragment));
            alert.setCancelable(true);
            alert.create().show();
        }
    }
}
