/*
 * Listener for device batches: onReceive for each delivered batch, then onComplete.
 */
package jp.co.peldarel.dknetlib;

import jp.co.peldarel.dknetlib.info.InfoProvider;

public interface EventListener {
    void onReceive(InfoProvider provider);
    void onComplete(InfoProvider provider);
}
