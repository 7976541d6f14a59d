/*
 * Converts a pair of fan-level and horizontal-direction codes into one string code from "0" to
 * "3", and turns such a code into two request parameters.
 */
package jp.co.peldarel.dknetlib;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.a.a.state.FanLevel;
import jp.co.peldarel.dknetlib.a.a.state.HorizontalDirection;

public final class AirFlowMapper {
    public static final AirFlowMapper instance;

    private AirFlowMapper() {}

    static {
        instance = new AirFlowMapper();
    }

    /**
     * Each Off/Swing pair has its own code; for example, Swing with Off gives "1". Any other pair
     * falls back to "0".
     */
    public static final String toAirFlowCode(int fanLevelCode, int directionCode) {
        if (fanLevelCode == FanLevel.Off.code && directionCode == HorizontalDirection.Off.code)
            return "0";
        if (fanLevelCode == FanLevel.Swing.code && directionCode == HorizontalDirection.Off.code)
            return "1";
        if (fanLevelCode == FanLevel.Off.code && directionCode == HorizontalDirection.Swing.code)
            return "2";
        if (fanLevelCode == FanLevel.Swing.code && directionCode == HorizontalDirection.Swing.code)
            return "3";
        return "0";
    }

    /**
     * An unknown code returns an empty map, and a null code throws NullPointerException from the
     * string switch. For example, "3" gives f_dir_ud "20" and f_dir_lr "10".
     */
    public static final HashMap<String, String> toAirFlowParams(String airFlowDirection) {
        HashMap<String, String> params = new HashMap<String, String>();
        switch (airFlowDirection) {
            case "0":
                params.put("f_dir_ud", "0");
                params.put("f_dir_lr", "0");
                break;
            case "1":
                params.put("f_dir_ud", "20");
                params.put("f_dir_lr", "0");
                break;
            case "2":
                params.put("f_dir_ud", "0");
                params.put("f_dir_lr", "10");
                break;
            case "3":
                params.put("f_dir_ud", "20");
                params.put("f_dir_lr", "10");
                break;
        }
        return params;
    }
}
