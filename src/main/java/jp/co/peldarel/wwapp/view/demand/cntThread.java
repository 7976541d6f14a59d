/*
 * A TimerTask that, for each UnitItemView in entries, sets its enDemand to the given value and
 * merges its own and its detail's settings maps, with detail values winning on duplicate keys. It
 * then sends the merged map through the refresher's DemandSender.
 */
package jp.co.peldarel.wwapp.view.demand;

import java.util.HashMap;
import java.util.List;
import java.util.TimerTask;

import jp.co.peldarel.dknetlib.convert.DeviceNode;

final class cntThread extends TimerTask {
    final AutoRefresher refresher;
    final List entries;
    final String enDemand;

    cntThread(AutoRefresher par, List ent, String  enD) {
        refresher = par;
        entries = ent;
        enDemand = enD;
    }

    @Override
    public void run() {
        for(int i = 0 ; i < entries.size() ; i++){
            HashMap<String, String>values = new HashMap<String, String>();
            UnitItemView es =  (UnitItemView)entries.get(i);
            DeviceNode unit = es.unit;
            es.enDemand = enDemand;
            HashMap<String, String> params = es.toSettingsMap();
            HashMap<String, String> dparams = es.detail.toSettingsMap();
            values.putAll(params);
            values.putAll(dparams);
            // A NumberFormatException while sending skips only that unit, and the loop goes on to
            // the next one.
            try {
                refresher.context.sendSettings(unit, values);
            }catch (NumberFormatException nfe){
                // units with malformed values are skipped
            }
        }
    }
}
