/*
 * Holds the AC's reported state: the ControlValues in status, plus an advance value and an
 * auxiliary flag decoded from the "adv" parameter. Values come in through setValues or copyFrom,
 * and both run parseState. parseState changes only the fields whose keys are present and parse.
 * getValues writes the current fields back into the parameters before returning the base map, so
 * edits made through getStatus appear in its output.
 */
package jp.co.peldarel.dknetlib.a.a.state;

import java.util.ArrayList;
import java.util.HashMap;

import jp.co.peldarel.dknetlib.AirFlowMapper;
import jp.co.peldarel.dknetlib.MapUtils;
import jp.co.peldarel.dknetlib.info.Result;
import jp.co.peldarel.dknetlib.info.impl.Message2;

/**
 * AC state
 */
public final class AirConditionerState extends Message2 {

    public ControlValues status = new ControlValues();
    /**
     * Holds the last number other than 13 read from "adv". Once enabled, parseState never disables
     * it again.
     */
    private ValueHolder advanceSlot = new ValueHolder();
    /**
     * Tracks whether the "13" token was present in the last "adv" value.
     */
    private ValueHolder auxSetting = new ValueHolder();

    /**
     * Every number other than 13 from the last "adv" value, in order.
     */
    private ArrayList<Integer> advanceValues;
    public Boolean enabled;

    // Constructor

    public AirConditionerState() {
        auxSetting.enabled = false;
        // Starts disabled with value 13, the same "13" token parseState looks for in "adv".
        // getValues appends it only while enabled.
        auxSetting.value = Integer.parseInt("13");


        advanceValues = new ArrayList<>();

        enabled = true;
    }

    private void parseState(HashMap<String, String> map) {
        // Only "1" turns power on; any other present value turns it off.
        if (map.get("pow") != null) {
            if (map.get("pow").equals("1")) {
                this.status.power = true;
            }
            else {
                this.status.power = false;
            }
        }
        if (map.get("mode") != null) {
            try {
                this.status.mode = Integer.parseInt(map.get("mode"));
            }
            catch (NumberFormatException e) {
                AirConditionerState.class.getSimpleName();
                new StringBuilder("not support mode : ").append(map.get("mode"));
            }
        }
        if (map.get("stemp") != null) {
            try {
                this.status.setTemp = Integer.parseInt(map.get("stemp"));
            }
            catch (NumberFormatException e) {
                AirConditionerState.class.getSimpleName();
                new StringBuilder("not support stemp : ").append(map.get("stemp"));
            }
        }
        if (map.get("shum") != null) {
            try {
                this.status.humidity = Integer.parseInt(map.get("shum"));
            }
            catch (NumberFormatException e) {
                AirConditionerState.class.getSimpleName();
                new StringBuilder("not support shum : ").append(map.get("shum"));
            }
        }
        // When f_dir is present, its number is stored and AirFlowMapper splits it into vertical
        // and horizontal codes. If the split lacks a code, parseInt(null) throws
        // NumberFormatException. airflowDirection is already set at that point, but the remaining
        // direction fields are not.
        if (map.get("f_dir") != null) {
            try {
                String fDir = map.get("f_dir");
                this.status.airflowDirection = Integer.parseInt(fDir);
                HashMap<String, String> directionParams = AirFlowMapper.toAirFlowParams(fDir);
                if (!directionParams.isEmpty()) {
                    this.status.verticalDirection = Integer.parseInt(directionParams.get("f_dir_ud"));
                    this.status.horizontalDirection = Integer.parseInt(directionParams.get("f_dir_lr"));
                }
            }
            catch (NumberFormatException e) {
                AirConditionerState.class.getSimpleName();
                new StringBuilder("not support f_dir : ").append(map.get("f_dir"));
            }
        }
        else {
            // Without f_dir, both f_dir_ud and f_dir_lr must be present for this branch to set
            // either of them.
            try {
                String an_f_dir_ud = map.get("f_dir_ud");
                String an_f_dir_lr = map.get("f_dir_lr");
                if (an_f_dir_ud != null && an_f_dir_lr != null) {
                    this.status.verticalDirection = Integer.parseInt(an_f_dir_ud);
                    this.status.horizontalDirection = Integer.parseInt(an_f_dir_lr);
                }
            }
            catch (NumberFormatException e) {
                AirConditionerState.class.getSimpleName();
                new StringBuilder("not support f_dir : ").append(map.get("f_dir"));
            }
        }
        if (map.get("f_rate") != null) {
            try {
                this.status.fanRate = Integer.parseInt(map.get("f_rate"));
            }
            catch (NumberFormatException e) {
                AirConditionerState.class.getSimpleName();
                new StringBuilder("not support f_rate : ").append(map.get("f_rate"));
            }
        }
        // The value is split on "/". For example, "2/13" gives advanceValues [2], enables
        // advanceSlot with value 2 and enables auxSetting. "13" alone enables auxSetting and
        // leaves advanceValues empty. An empty "adv" clears advanceValues and auxSetting, then
        // fails on parseInt(""), leaving advanceSlot unchanged.
        if (map.get("adv") != null) {
            try {
                String[] advParts = map.get("adv").split("/");
                this.auxSetting.enabled = false;
                this.advanceValues.clear();
                for (int i = 0; i < advParts.length; i++) {
                    if (advParts[i].equals("13")) {
                        this.auxSetting.enabled = true;
                    }
                    else {
                        int parseInt = Integer.parseInt(advParts[i]);
                        this.advanceValues.add(parseInt);
                        this.advanceSlot.enabled = true;
                        this.advanceSlot.value = parseInt;
                    }
                }
            }
            catch (NumberFormatException e) {
                AirConditionerState.class.getSimpleName();
                new StringBuilder("not support mode : ").append(map.get("adv"));
            }
        }
        // Runs after the f_dir handling, so explicit f_dir_ud and f_dir_lr values that pass
        // MapUtils.hasNonEmptyValue override those derived from f_dir. Each one is applied on its
        // own.
        if (MapUtils.hasNonEmptyValue(map, "f_dir_ud")) {
            try {
                this.status.verticalDirection = Integer.parseInt(map.get("f_dir_ud"));
            }
            catch (NumberFormatException e) {
                AirConditionerState.class.getSimpleName();
            }
        }
        if (MapUtils.hasNonEmptyValue(map, "f_dir_lr")) {
            try {
                this.status.horizontalDirection = Integer.parseInt(map.get("f_dir_lr"));
            }
            catch (NumberFormatException e) {
                AirConditionerState.class.getSimpleName();
            }
        }
    }

    @Override
    public final void setValues(HashMap<String, String> hashMap) {
        // The base class handles the map first; parseState then reads the same map passed in, not
        // this.values.
        super.setValues(hashMap);
        parseState(hashMap);
    }

    @Override
    public final void copyFrom(Result result) {
        // Another state gives only the keys its reply held: its getValues would add zero defaults
        // for the rest (e.g. a special-mode reply holds only adv).
        if (result instanceof AirConditionerState) {
            // putAll merges, so keys the other state lacks keep their current values here.
            this.values.putAll(((AirConditionerState) result).values);
        } else {
            super.copyFrom(result);
        }
        // Order matters: state is parsed from this.values only after the base class has handled
        // the result.
        parseState(this.values);
    }

    @Override
    public final HashMap<String, String> getValues() {
        // Only these keys and "adv" are written back. The direction keys are left as the map
        // already holds them.
        putParam("pow", this.status.power ? "1" : "0");
        putParam("mode", String.valueOf(this.status.mode));
        putParam("stemp", String.valueOf(this.status.setTemp));
        putParam("shum", String.valueOf(this.status.humidity));
        putParam("f_rate", String.valueOf(this.status.fanRate));

        // advanceSlot's value comes first, followed by "/13" only while auxSetting is enabled. For
        // example, value 2 with the flag set gives "2/13", and the constructor defaults give "0".
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(String.valueOf(this.advanceSlot.value));
        if (this.auxSetting.enabled) {
            stringBuffer.append("/");
            stringBuffer.append(String.valueOf(this.auxSetting.value));
        }
        putParam("adv", stringBuffer.toString());

        return super.getValues();
    }

    /**
     * Returns the live object, not a copy, so changes made through it reach the next getValues
     * call.
     */
    public final ControlValues getStatus() {
        return this.status;
    }
}
