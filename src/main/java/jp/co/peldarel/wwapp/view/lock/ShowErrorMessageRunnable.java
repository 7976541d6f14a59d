/*
 * Control-path counterpart of ShowChangeErrorRunnable. PinSendCallback posts it for an UNKNOWN
 * status when the device config is not readOnly, and it shows a network-failure dialog whose OK
 * pops back through PopDialogClickListener.
 */
package jp.co.peldarel.wwapp.view.lock;

import android.app.AlertDialog;

import ao.peldarel.remoapp.R;

final class ShowErrorMessageRunnable implements Runnable {
    final PinSendCallback callback;

    ShowErrorMessageRunnable(PinSendCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        // 自動リトライしない
        LockCodeFragment2 fragment = callback.fragment;
        // Skipped for a detached fragment, whose activity and strings are unavailable.
        if (fragment.isAdded()) {
            AlertDialog.Builder alert = new AlertDialog.Builder(fragment.getActivity());
            alert.setTitle(fragment.getString(R.string.error_msg));
            alert.setMessage(fragment.getString(R.string.common_network_fail));
            alert.setPositiveButton(fragment.getString(R.string.common_ok), new PopDialogClickListener(fragment));
            alert.setCancelable(true);
            alert.create().show();
        }

    }
}
