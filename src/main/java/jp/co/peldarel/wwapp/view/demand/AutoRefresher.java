/*
 * Runs the list reloads on background timers and does the reload work on the UI thread through
 * MainActivity.uiHandler. start() sets up a reload every 60 s that does nothing on a tick while
 * the dispatcher is busy. restart() cancels both timers, shows the progress indicator and fires a
 * single reload after 1 s. stop() cancels both timers, and stopRefreshing() also hides the
 * indicator. Each reload clears the session's items before asking the dispatcher to restart with
 * session.pendingRequest.
 */
package jp.co.peldarel.wwapp.view.demand;

import ao.peldarel.remoapp.MainActivity;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import jp.co.peldarel.dknetlib.info.DeviceSession;

public final class AutoRefresher {

    MainActivity activity;
    DemandSender context;
    /**
     * One-shot timer created by restart() and cancelled by stop(). A cancelled java.util.Timer
     * cannot take new tasks, so restart() builds a fresh one each time.
     */
    Timer timer;
    /**
     * The 60 s reload has its own timer: starting it (each refreshContent) must not cancel a
     * pending one-shot on timer (the reload button's, the switch's send).
     */
    private Timer periodic;
    /**
     * Cleared by start() and set again by stopRefreshing().
     */
    boolean inactive = true;
    UnitListFragment session;

    public AutoRefresher(DemandSender parent) {
        activity = parent.activity;
        context = parent;
        session = parent.state;
    }

    /**
     * At most one periodic timer runs. The first refresh comes after 60 s, then one every 60 s
     * (60000 ms).
     */
    public final void start() {
        inactive = false;
        if (periodic != null) {
            periodic.cancel();
        }
        periodic = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                MainActivity.uiHandler.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                // While the dispatcher is busy this tick does nothing, and the
                                // next attempt comes 60 s later.
                                if (DeviceSession.getDispatcher().isBusy()) return;
                                session.clearItems();
                                DeviceSession.getDispatcher().restart(session, session.pendingRequest);
                            }
                        }
                );
            }
        };
        periodic.schedule(task, TimeUnit.SECONDS.toMillis(60l), 60000);
    }

    public final void stop() {
        if (timer != null) {
            timer.cancel();
        }
        if (periodic != null) {
            periodic.cancel();
        }
    }

    final void stopRefreshing() {
        stop();
        if (!inactive) {
            inactive = true;
        }
        MainActivity.uiHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        activity.setProgressVisible(false);
                    }
                }
        );
    }

    final void restart() {
        // Cancels both timers first, so the one-shot below is the only pending reload; the
        // periodic reload is not started again here.
        stopRefreshing();
        MainActivity.uiHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        activity.setProgressVisible(true);
                    }
                }
        );
        timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                MainActivity.uiHandler.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                // Unlike the periodic task, this runs whatever the dispatcher's
                                // busy state.
                                session.clearItems();
                                DeviceSession.getDispatcher().restart(session, session.pendingRequest);
                            }
                        }
                );
            }
        };
        // One run 1000 ms from now, with no period.
        timer.schedule(task, 1000l);
    }

}
