/*
 * Exposes a label and an index as the start and end of an IndexedRange, and keeps the request
 * holder passed in with them.
 */
package jp.co.peldarel.dknetlib.info.impl;

import jp.co.peldarel.dknetlib.info.IndexedRange;
import jp.co.peldarel.dknetlib.info.RequestHolder;

public final class Endpoint implements IndexedRange {
    private RequestHolder holder;
    private int label = RequestLabel.DEFAULT;
    private int index = 0;

    /**
     * Both field initializers are overwritten here, so the label passed in always wins over
     * RequestLabel.DEFAULT.
     */
    public Endpoint(int label, int index, RequestHolder holder) {
        this.label = label;
        this.index = index;
        this.holder = holder;
    }

    @Override
    public final int getStart() {
        return this.label;
    }

    @Override
    public final int getEnd() {
        return this.index;
    }
}
