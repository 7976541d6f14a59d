package jp.co.peldarel.wwapp.view.unitcontrol;

import android.view.View;

/**
 * Makes the controller's progress bar visible. It touches a View, so it must run on that view's
 * thread.
 */
final class ShowProgressBarVisibleRunnable implements Runnable {
    final ControlStatusUpdater controller;

    ShowProgressBarVisibleRunnable(ControlStatusUpdater updater) {
        this.controller = updater;
    }

    @Override
    public final void run() {
        controller.progressBar.setVisibility(View.VISIBLE);
    }
}
