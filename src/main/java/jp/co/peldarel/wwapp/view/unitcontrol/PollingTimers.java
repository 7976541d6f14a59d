/*
 * Runs two kinds of background timer for a unit control screen: a sync poll and a delayed control
 * request. startPolling cancels any earlier poll, runs host.startSync once after 0 or 1000 ms,
 * then repeats it every 60 seconds on the same Timer. sendControl cancels polling and any pending
 * request, then sends one DKControlInfo message through the device transport a second later.
 * Polling is not restarted after a send, so the caller must call startPolling again.
 */
package jp.co.peldarel.wwapp.view.unitcontrol;

import ao.peldarel.remoapp.MainActivity;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import jp.co.peldarel.dknetlib.convert.ModeHolder;
import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.impl.Envelope;
import jp.co.peldarel.dknetlib.info.impl.Message2;
import jp.co.peldarel.dknetlib.info.impl.MessageType;
import jp.co.peldarel.dknetlib.info.impl.RequestMode;

public final class PollingTimers {
    /**
     * Provides startSync for polling and the unit and progress state used when a control request
     * is built.
     */
    ControlStatusUpdater host;
    /**
     * A new Timer is made on each startPolling because a cancelled Timer cannot take new tasks;
     * the old, cancelled one may still be referenced here.
     */
    Timer pollTimer;
    /**
     * Non-null from scheduling until the send task runs, which is what isSending reports.
     */
    Timer requestTimer;
    boolean ready;

    public PollingTimers(final ControlStatusUpdater host) {
        super();
        this.ready = true;
        this.host = host;
    }

    final void cancelPolling() {
        if (this.pollTimer != null) {
            this.pollTimer.cancel();
        }
    }

    final boolean isSending() {
        return this.requestTimer != null;
    }

    final void resetTimers() {
        this.cancelPolling();
        if (!this.ready) {
            this.ready = true;
        }
    }

    final void sendControl(final HashMap<String, String> params) {
        this.resetTimers();
        // Drops any send still waiting, so only the latest params go out: calls at 0 s and 0.4 s
        // give one request at about 1.4 s with the second map.
        if (this.requestTimer != null) {
            this.requestTimer.cancel();
            this.requestTimer = null;
        }
        final Timer timer = new Timer();
        this.requestTimer = timer;
        // the control info is sent one second later
        this.requestTimer.schedule(new TimerTask() {
            @Override
            public final void run() {
                final ControlStatusUpdater updater = PollingTimers.this.host;
                final HashMap<String, String> map = params;
                final Message2 message = new Message2();
                message.setType(MessageType.DKControlInfo);
                message.setParams(map);
                final Envelope envelope = new ModeHolder();
                envelope.result = message;
                envelope.id = RequestMode.CONTROL_INFO;
                envelope.callback = new StatusFailureCallback(updater);
                MainActivity.uiHandler.post(new ShowProgressBarRunnable(updater));
                DeviceSession.getTransport().handleRequestRetry(updater.unit, envelope);
                // The timer is one-shot, and cancelling it ends its background thread.
                timer.cancel();
                // The identity check stops this task from clearing a timer that a newer
                // sendControl has already installed.
                if (PollingTimers.this.requestTimer == timer) {
                    PollingTimers.this.requestTimer = null;
                }
            }
        }, 1000L);
    }

    final void startPeriodicPolling() {
        if (this.pollTimer != null) {
            try {
                // First run 60 s after scheduling, then every 60 s, on whatever Timer pollTimer
                // holds at this moment.
                this.pollTimer.schedule(new TimerTask() {
                    @Override
                    public final void run() {
                        this.getClass().getSimpleName();
                        host.startSync();
                    }
                }, TimeUnit.SECONDS.toMillis(60L), 60000L);
            } catch (IllegalStateException e) {
                // the poll timer was cancelled; polling stays stopped
            }
        }
    }

    final void startPolling(final boolean b) {
        this.resetTimers();
        // Replaces the timer that resetTimers has just cancelled.
        this.pollTimer = new Timer();
        this.pollTimer.schedule(new TimerTask() {
            @Override
            public final void run() {
                host.startSync();
                // Periodic runs are scheduled only after the first sync, so the next sync comes
                // about 60 s after it.
                startPeriodicPolling();
            }
        }, b ? 1000L : 0L);
    }
}
