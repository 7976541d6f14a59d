/*
 * Timer task that reruns the manager's restart with its current listener and filter, repeating the
 * last discovery mode. That listener is already a wrapper, so restart keeps it as it is.
 */
package jp.co.peldarel.dknetlib;

import java.util.TimerTask;

public final class ReconnectTask extends TimerTask {

        final ConnectionManager manager;

        public ReconnectTask(ConnectionManager manager) {
            this.manager = manager;
        }

        @Override
        public final void run() {
            manager.restart(manager.listener, manager.filter);
        }
    }
