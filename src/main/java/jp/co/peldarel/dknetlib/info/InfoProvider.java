/*
 * Gives access to a ResultCode through getStore and an ArrayList of DeviceNode items.
 */
package jp.co.peldarel.dknetlib.info;

import java.util.ArrayList;

import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.dknetlib.info.impl.ResultCode;

public interface InfoProvider
{
    public ResultCode getStore();

    public ArrayList<DeviceNode> getItems();
}
