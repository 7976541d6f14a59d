/*
 * Request holder whose callback, id and result are public fields that the caller sets directly;
 * the getters return those same references, so later field changes show through them.
 */
package jp.co.peldarel.dknetlib.info.impl;

import jp.co.peldarel.dknetlib.info.RequestHolder;
import jp.co.peldarel.dknetlib.info.ResponseCallback;
import jp.co.peldarel.dknetlib.info.Result;

public class Envelope implements RequestHolder {
    public ResponseCallback callback;
    public int id;
    public Result result;

    @Override
    public final int getId() {
        return this.id;
    }

    @Override
    public final Result getResult() {
        return this.result;
    }

    @Override
    public final ResponseCallback getCallback() {
        return this.callback;
    }
}
