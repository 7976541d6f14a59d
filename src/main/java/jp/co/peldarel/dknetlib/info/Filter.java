/*
 * Decides for each BaseResult whether it passes, by returning true from accept.
 */
package jp.co.peldarel.dknetlib.info;

import jp.co.peldarel.dknetlib.info.impl.BaseResult;

public interface Filter
{
    boolean accept(BaseResult source);
}
