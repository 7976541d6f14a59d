/*
 * Runs on the UI thread after a unit's demand setting has been fetched. It reads the cached
 * setting values, builds a UnitItemView for the unit, adds it to the fragment's item map and
 * counts the unit as completed. When the shared completion counter reaches the fragment's pending
 * count, the content is refreshed, so each unit in a batch has to be counted exactly once along
 * its chain.
 */
package jp.co.peldarel.wwapp.view.demand;

import ao.peldarel.remoapp.MainActivity;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.impl.MessageType;
import jp.co.peldarel.dknetlib.convert.DeviceNode;

// Adds the unit's list item and keeps the lowest retry count
final class ApplyRunnable implements Runnable {

    final DemandSender sender;
    final DeviceNode unit;

    ApplyRunnable(DemandSender sender, DeviceNode unit) {
        this.sender = sender;
        this.unit = unit;
    }

    @Override
    public void run() {
        if (unit != null) {
            try {
                HashMap<String, String> status = DeviceSession.getListenerRegistry()
                        .findListener(unit, MessageType.DKDemandSetting).getValues();
                // 4 is kept when the value under key "6" is missing or not a number, because
                // Integer.parseInt throws NumberFormatException for both null and non-numeric
                // text.
                int retryCount = 4;
                try {
                    retryCount = Integer.parseInt(status.get(String.valueOf(6)));
                } catch (NumberFormatException ex) {
                }
                // 0 means no unit has set the count yet; after that only smaller values replace
                // it, so 0 then 3 then 5 leaves 3.
                if (sender.state.retryCount == 0) {
                    sender.state.retryCount = retryCount;
                } else if (sender.state.retryCount > retryCount) {
                    sender.state.retryCount = retryCount;
                }
                // Replaced for every unit, so it ends up holding the panel of the last unit
                // processed.
                sender.detailPanel = new DemandSettings(sender.activity, unit);
                UnitItemView panel = new UnitItemView(sender.activity, sender.inflater, unit, sender.detailPanel);
                // view is null when the unit's cached info was incomplete; such a unit gets no
                // list item but is still counted below.
                if (panel.view != null) {
                    sender.state.items.put(unit.name, panel);
                    sender.state.showItems();
                    if (sender.state.changed) {
                        MainActivity.uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                sender.state.refreshContent();
                            }
                        });
                    }
                }
            } catch (NullPointerException e) {
            }

            // A missing listener or value map lands in the empty catch above, and the unit is
            // still counted here so the batch can finish.
            sender.completed++;
            if (sender.completed == sender.state.pendingCount) {
                sender.state.refreshContent();
            }
        }
    }
}
