package jp.co.peldarel.wwapp.helper;

import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.dknetlib.convert.ServerNode;

public final class StateChecker
{
    /**
     * DeviceNode reports its config's readOnly (remote) flag, ServerNode always counts, anything else (null
     * included) does not.
     */
    public static boolean isFlagged(RequestInfo requestInfo)
    {
        if(requestInfo instanceof DeviceNode)
        {
            return ((DeviceNode )requestInfo).config.readOnly;
        }

        if(requestInfo instanceof ServerNode)
        {
            return true;
        }

        return false;
    }
}
