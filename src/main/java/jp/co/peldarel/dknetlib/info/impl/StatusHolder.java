/*
 * Pairs a Result with a ResultCode that starts as UNKNOWN and is set from server text.
 */
package jp.co.peldarel.dknetlib.info.impl;

import jp.co.peldarel.dknetlib.info.ResponseEnvelope;
import jp.co.peldarel.dknetlib.info.Result;

public class StatusHolder implements ResponseEnvelope {
    protected Result result;
    protected ResultCode status = ResultCode.UNKNOWN;

    @Override
    public final ResultCode getStatus() {
        return this.status;
    }

    /**
     * Unrecognized text becomes UNKNOWN; null throws from the string switch inside fromString.
     */
    public final void setStatus(String status) {
        this.status = ResultCode.fromString(status);
    }

    @Override
    public final Result getResult() {
        return this.result;
    }

    public final void setResult(Result result) {
        this.result = result;
    }
}
