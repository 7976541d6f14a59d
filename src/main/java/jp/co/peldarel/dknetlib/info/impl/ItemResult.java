/*
 * Result holding a status code and a list of device nodes. getItems returns the live list, so
 * callers' changes show up in later calls.
 */
package jp.co.peldarel.dknetlib.info.impl;

import java.util.ArrayList;

import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.dknetlib.info.InfoProvider;

public final class ItemResult implements InfoProvider {
    public ResultCode result;
    private ArrayList items = new ArrayList<>();

    @Override
    public final ResultCode getStore() {
        return this.result;
    }

    public final void addItem(DeviceNode node) {
        this.items.add(node);
    }

    @Override
    public final ArrayList getItems() {
        return this.items;
    }
}
