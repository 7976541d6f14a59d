/*
 * Pairs a response's ResultCode status with its result payload.
 */
package jp.co.peldarel.dknetlib.info;

import jp.co.peldarel.dknetlib.info.impl.ResultCode;

public interface ResponseEnvelope {
    ResultCode getStatus();

    Result getResult();
}
