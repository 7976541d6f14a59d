package jp.co.peldarel.wwapp.view.demand;

/**
 * Shows the progress indicator while the switched demand setting is being sent.
 */
final class RefreshRunnable implements Runnable {

    final AutoRefresher refresher;

    RefreshRunnable(AutoRefresher refresher) {
        this.refresher = refresher;
    }

    @Override
    public void run() {
        refresher.activity.setProgressVisible(true);
    }
}
