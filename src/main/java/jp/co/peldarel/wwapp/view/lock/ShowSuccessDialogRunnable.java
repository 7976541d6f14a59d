/*
 * Posted by ChangeIdCallback.onSuccess for an ACCOUNT_NG status. It hides the loading dialog and,
 * only while the fragment is added, shows a non-cancelable msg_err0012 dialog whose OK button pops
 * the back stack once.
 */
package jp.co.peldarel.wwapp.view.lock;

import android.app.AlertDialog;
import android.content.DialogInterface;

import ao.peldarel.remoapp.R;

/** メッセージダイアログを表示し、OK押下で前の画面へ戻るRunnable */
final class ShowSuccessDialogRunnable implements Runnable {

    final ChangeIdFragment fragment;

    ShowSuccessDialogRunnable(ChangeIdFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.mainActivity.showLoadingDialog(false);
        // Guards fragment.getString, which throws on a detached fragment. When the fragment is not
        // added, no dialog is shown and the back stack is left as it is.
        if (fragment.isAdded()) {
            final AlertDialog.Builder errAlertDlg = new AlertDialog.Builder(fragment.mainActivity);
            errAlertDlg.setCancelable(false);
            errAlertDlg.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlg, int which) {
                    fragment.fragmentManager.popBackStack();
                }
            });
            errAlertDlg.setTitle(fragment.mainActivity.getResources().getString(R.string.app_name));
            errAlertDlg.setMessage(fragment.getString(R.string.msg_err0012));
            errAlertDlg.setCancelable(false);
            errAlertDlg.show();
        }
    }
}
