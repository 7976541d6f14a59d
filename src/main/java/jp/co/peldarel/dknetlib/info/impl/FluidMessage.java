/*
 * Message of fluid type that mirrors three map entries into fields: "dst" as a flag, "cur" as text
 * and "zone" as an int.
 */
package jp.co.peldarel.dknetlib.info.impl;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.info.Result;

public class FluidMessage extends Message2 {
    public boolean dst = false;
    public String current = "";
    public int zone = 0;

    public FluidMessage() {
        this.type = MessageType.DKNetFluid;
    }

    @Override
    public final void setValues(HashMap<String, String> hashMap) {
        super.setValues(hashMap);
        // The fields are read in this order after the map is set. A key that is absent leaves its
        // field at its previous value.
        if (this.values.containsKey("dst")) {
            // True only for exactly "1", so "true" or "01" give false.
            this.dst = this.values.get("dst").equals("1");
        }
        if (this.values.containsKey("cur")) {
            this.current = this.values.get("cur");
        }
        if (this.values.containsKey("zone")) {
            // A non-numeric zone throws NumberFormatException out of this method after the map,
            // dst and current have already changed.
            this.zone = Integer.parseInt(this.values.get("zone"));
        }
    }

    @Override
    public final void copyFrom(Result result) {
        super.copyFrom(result);
        if (this.values.containsKey("dst")) {
            this.dst = this.values.get("dst").equals("1");
        }
        if (this.values.containsKey("cur")) {
            this.current = this.values.get("cur");
        }
        if (this.values.containsKey("zone")) {
            this.zone = Integer.parseInt(this.values.get("zone"));
        }
    }
}
