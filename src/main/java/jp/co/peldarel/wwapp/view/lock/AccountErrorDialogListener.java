/*
 * Handles the OK button of the non-cancelable account-error alert raised by LoginFragment, hiding
 * the activity's loading dialog and clearing the fragment's loginInProgress flag so another login
 * attempt can start.
 */
package jp.co.peldarel.wwapp.view.lock;

import android.content.DialogInterface;

// handler for the account error popup of the '/secure/common/login' request
final class AccountErrorDialogListener implements DialogInterface.OnClickListener
{
    private final LoginFragment fragment;

    AccountErrorDialogListener(LoginFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i)
    {
        fragment.activity.showLoadingDialog(false);
        fragment.loginInProgress = false;
    }
}
