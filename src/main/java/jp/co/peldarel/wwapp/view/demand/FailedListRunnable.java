/*
 * Shows a message dialog listing the displayed names of the units in the sender's failed list, one
 * per line. Each name comes from the map given at construction, looked up by unit name.
 */
package jp.co.peldarel.wwapp.view.demand;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.wwapp.view.common.DialogManager;

final class FailedListRunnable implements Runnable {

    final DemandSender sender;
    final HashMap items;

    FailedListRunnable(DemandSender sender, HashMap map) {
        this.sender = sender;
        this.items = map;
    }

    @Override
    public void run() {
        StringBuilder failedDev = new StringBuilder();
        // Each failed unit's name has to be a key of the map, since the lookup result is cast and
        // dereferenced without a check.
        for (DeviceNode s : sender.failedList) {
            failedDev
                    .append(((UnitItemView) items.get(s.name)).nameView.getText().toString())
                    .append("\n");
        }
        DialogManager.getInstance().showMessageDialog(0, failedDev.toString());
    }
}
