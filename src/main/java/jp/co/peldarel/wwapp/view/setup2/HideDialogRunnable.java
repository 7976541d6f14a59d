/*
 * Hides the progress dialog of FirmwareCheckFragment on the UI thread and keeps it for later
 * dismissal.
 */
package jp.co.peldarel.wwapp.view.setup2;

final class HideDialogRunnable implements Runnable {
    final FirmwareCheckFragment fragment;

    HideDialogRunnable(FirmwareCheckFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        this.fragment.progressDialog.hide();
    }
}
