/*
 * Turns a raw Result into a Message2, as ResponseHandler does before caching.
 */
package jp.co.peldarel.dknetlib.info;

import jp.co.peldarel.dknetlib.info.impl.Message2;

public interface ResultConverter {
    Message2 convert(Result dKResultSettingBase);
}
