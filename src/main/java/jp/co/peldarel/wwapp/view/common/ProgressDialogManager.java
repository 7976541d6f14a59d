/*
 * Keeps a single ProgressDialog for the bound activity and shows it with a given message.
 * showMessage can be called repeatedly to change the text while the dialog stays on screen.
 */
package jp.co.peldarel.wwapp.view.common;

import android.app.ProgressDialog;

import ao.peldarel.remoapp.MainActivity;

/**
 * Singleton that owns one ProgressDialog, created with the activity passed to the latest
 * getOrCreate call (each MainActivity binds it in onCreate).
 */
public final class ProgressDialogManager {
    private static ProgressDialogManager instance;
    public ProgressDialog dialog;

    private ProgressDialogManager(MainActivity mainActivity) {
        dialog = new ProgressDialog(mainActivity);
        dialog.setOwnerActivity(mainActivity);
        // Neither the back key nor a touch outside dismisses it, so it stays until code dismisses
        // it through the public dialog field.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
    }

    public static synchronized ProgressDialogManager getInstance() {
        return instance;
    }

    public static synchronized ProgressDialogManager getOrCreate(MainActivity mainActivity) {
        // The owner activity recorded in the constructor serves as the binding check; a different
        // activity gets a new instance and a new dialog.
        if (instance == null || instance.dialog.getOwnerActivity() != mainActivity) {
            instance = new ProgressDialogManager(mainActivity);
        }
        return instance;
    }

    public final void showMessage(String message) {
        dialog.setMessage(message);
        // show is skipped when the dialog is already showing, so repeated calls only update the
        // message.
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }
}
