/*
 * Base listener whose final onReceive and onComplete forward to the handleReceive and
 * handleComplete hooks, which do nothing by default.
 */
package jp.co.peldarel.dknetlib;

import jp.co.peldarel.dknetlib.info.InfoProvider;
import jp.co.peldarel.dknetlib.info.ListenerRegistry;

public class DelegatingHandler implements EventListener {

    protected EventListener delegate;

    /**
     * Registry for subclasses, set through setHandler before events arrive.
     */
    protected ListenerRegistry handler;

    public final void setHandler(ListenerRegistry handler) {
        this.handler = handler;
    }

    public void handleReceive(InfoProvider provider) {
    }

    public void handleComplete(InfoProvider provider) {
    }

    @Override
    public final void onReceive(InfoProvider provider) {
        handleReceive(provider);
    }

    @Override
    public final void onComplete(InfoProvider provider) {
        handleComplete(provider);
    }
}
