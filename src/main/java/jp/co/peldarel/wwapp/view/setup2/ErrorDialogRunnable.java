/*
 * Ends a failed device search. It hides the shared progress dialog of FirmwareCheckFragment and,
 * if the app is in the foreground, shows a caution dialog whose OK button moves to the next wizard
 * page chosen by the setup mode.
 */
package jp.co.peldarel.wwapp.view.setup2;

import android.app.AlertDialog;
import android.content.DialogInterface;

import ao.peldarel.remoapp.MainActivity;
import ao.peldarel.remoapp.R;

final class ErrorDialogRunnable implements Runnable {
    final FirmwareCheckFragment fragment;

    ErrorDialogRunnable(FirmwareCheckFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // The dialog is hidden before the isAdded check, so the spinner stops even when no dialog
        // can follow.
        this.fragment.progressDialog.hide();

        if (!this.fragment.isAdded()) {
            return; // If the Fragment is not available, then it cannot display a dialog.
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this.fragment.activity);

        builder.setTitle(R.string.caution_string);
        builder.setMessage(this.fragment.getString(R.string.wifi_searchingerror) + "\n\n" + this.fragment.getString(R.string.wifi_errormessage));
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            fragment.progressDialog.dismiss();

            // setupMode is 3 after operation setup is chosen in ModeSelectFragment, which leads to
            // SetupStepFragment. Any other value, such as 2 for simple setup, leads to
            // WizardStep4Fragment.
            if (MainActivity.getNetController().setupMode != 3) {
                fragment.activity.showFragmentWithBack(new WizardStep4Fragment(), true);
            } else {
                fragment.activity.showFragmentWithBack(new SetupStepFragment(), true);
            }
            }
        });

        if (MainActivity.isInForeground()) {
            builder.show();
        }
    }
}
