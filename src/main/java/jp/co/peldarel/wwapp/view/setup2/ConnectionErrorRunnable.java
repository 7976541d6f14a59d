/*
 * Shows a non-cancelable caution dialog for the connection-error step of the wizard;
 * WizardStep2Fragment's buttons post it to the UI handler. OK opens the regional FAQ page through
 * MainActivity, and Cancel pops back to the root. Each path checks isAdded again first, because
 * the fragment may have been detached between posting and the click.
 */
package jp.co.peldarel.wwapp.view.setup2;

import android.app.AlertDialog;
import android.content.DialogInterface;

import ao.peldarel.remoapp.MainActivity;
import ao.peldarel.remoapp.R;

import jp.co.peldarel.dknetlib.info.impl.RegionUtil;

final class ConnectionErrorRunnable implements Runnable {
    final WizardStep2Fragment fragment;

    ConnectionErrorRunnable(WizardStep2Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {

        // Posting runs this later, so the fragment may already be gone. Without an attached
        // activity the builder has no context, so nothing is shown.
        if (this.fragment.isAdded()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.fragment.getActivity());
            // The dialog cannot be cancelled, so the user has to choose OK or Cancel.
            builder.setCancelable(false);
            builder.setTitle(R.string.caution_string);
            builder.setMessage(R.string.wwuk_wizard_step2_warning);
            builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (fragment.isAdded()) {
                        MainActivity activity = (MainActivity) fragment.getActivity();
                        activity.openUrl(RegionUtil.getFaqUrl());
                    }
                }
            });
            builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (fragment.isAdded()) {
                        MainActivity activity = (MainActivity) fragment.getActivity();
                        activity.popToRoot();
                    }
                }
            });
            builder.show();
        }
    }
}
