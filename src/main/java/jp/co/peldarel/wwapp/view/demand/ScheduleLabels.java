/*
 * Static helpers that turn a control mode or a numeric level into display text using the shared
 * activity field, which must be assigned before either method is called.
 */
package jp.co.peldarel.wwapp.view.demand;

import ao.peldarel.remoapp.MainActivity;
import ao.peldarel.remoapp.R;

import jp.co.peldarel.dknetlib.demand.ControlMode;

public final class ScheduleLabels {
    static MainActivity activity;

    /**
     * Manual, Schedule and Auto each map to a string resource; any other mode gets an empty
     * string.
     */
    public static String modeLabel(ControlMode mode) {
        String modeString = "";
        MainActivity mainActivity;
        int stringId;
        switch (mode) {
            case Manual:
                mainActivity = activity;
                stringId = R.string.mode_cool_heat;
                break;
            case Schedule:
                mainActivity = activity;
                stringId = R.string.mode_schedule;
                break;
            case Auto:
                mainActivity = activity;
                stringId = R.string.mode_auto;
                break;
            default:
                return modeString;
        }
        modeString = mainActivity.getString(stringId);
        return modeString;
    }

    /**
     * Bands: 0 or negative is prohibition, 1–49 is low, 50–69 is middle, and 70 and above is high.
     * For example, 45 gives low power and 70 gives high power.
     */
    public static String levelLabel(int level) {
        MainActivity mainActivity;
        int stringId;
        if (level != 0) {
            if (level > 0 && level < 50) {
                mainActivity = activity;
                stringId = R.string.low_power;
            } else {
                if (50 <= level && level < 70) {
                    mainActivity = activity;
                    stringId = R.string.middle_power;
                } else {
                    if (70 <= level) {
                        mainActivity = activity;
                        stringId = R.string.high_power;
                    } else {
                        mainActivity = activity;
                        stringId = R.string.prohibition;
                    }
                }
            }
        } else {
            mainActivity = activity;
            stringId = R.string.prohibition;
        }
        return mainActivity.getString(stringId);
    }
}
