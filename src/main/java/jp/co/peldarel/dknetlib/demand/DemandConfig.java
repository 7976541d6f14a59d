/*
 * Builds a demand-setting message in one step. The constructor tags the message type and stores
 * the demand type, enable flag and limit. It turns the mode code into a constant through
 * ControlMode.fromValue and starts with an empty entries map.
 */
package jp.co.peldarel.dknetlib.demand;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.info.impl.Message2;
import jp.co.peldarel.dknetlib.info.impl.MessageType;

public final class DemandConfig extends Message2 {
    public DemandConfig(DemandType type, boolean enabled, int mode, int value) {
        this.type = MessageType.DKDemandSetting;
        this.type2 = type;
        this.enabled = enabled;
        control = ControlMode.fromValue(mode);
        limit = value;
        entries = new HashMap<>();
    }
    private boolean enabled = false;
    private DemandType type2;
    private ControlMode control;
    private int limit;
    public HashMap<String, DemandEntry> entries;
}
