/*
 * Posted by ChangePasswordCallback for ACCOUNT_NG. It hides the loading dialog and, if the
 * fragment is still added, shows a non-cancelable dialog whose OK button empties the current, new
 * and confirmation fields.
 */
package jp.co.peldarel.wwapp.view.lock;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import ao.peldarel.remoapp.R;

/** 入力内容をリセットするダイアログを表示するRunnable */
final class ShowResetDialogRunnable implements Runnable {

    final ChangePasswordFragment fragment;

    ShowResetDialogRunnable(ChangePasswordFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.mainActivity.showLoadingDialog(false);
        // The loading dialog is hidden even when the fragment is detached. This check comes before
        // fragment.getString, which throws on a fragment that is not attached.
        if (!fragment.isAdded()) {
            return;
        }
        final AlertDialog.Builder ad = new AlertDialog.Builder(fragment.mainActivity);
        ad.setCancelable(false);
        ad.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                // Each setText fires the shared TextWatcher, so the status text and check button
                // are validated again against the empty fields.
                fragment.currentPassword.setText("", TextView.BufferType.NORMAL);
                fragment.newPassword.setText("", TextView.BufferType.NORMAL);
                fragment.confirmPassword.setText("", TextView.BufferType.NORMAL);
            }
        });
        ad.setTitle(fragment.mainActivity.getResources().getString(R.string.app_name));
        ad.setMessage(fragment.getString(R.string.msg_err0006));
        ad.show();
    }
}
