package jp.co.peldarel.wwapp.view.unitcontrol;

import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ao.peldarel.remoapp.MainActivity;

import java.util.Calendar;
import java.util.Locale;

import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.dknetlib.a.a.state.OperationMode;

/**
 * Static utility methods for the unit controls.
 * Encapsulates touch hit-testing, display code conversion,
 * temperature clamping, and clock display logic.
 */
public final class ControlUtils {
    private static float screenDensity;
    private static MainActivity activity;

    public static void init(MainActivity mainActivity) {
        activity = mainActivity;
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Until init runs, screenDensity stays 0 and isTouchInside uses the 11-pixel margin.
        screenDensity = metrics.density;
    }

    /**
     * Determines whether a touch event falls within the bounds of a view.
     * Allows a margin around the edges that depends on the screen density.
     */
    public static Boolean isTouchInside(MotionEvent event, View target) {
        // Event coordinates are relative to the view that received the touch, so the target's own
        // width and height are the bounds.
        double width = target.getRight() - target.getLeft();
        double height = target.getBottom() - target.getTop();
        // The margin is in raw pixels. Example: on a 100x50 view, x must be in (-23, 123) and y in
        // (-23, 73), both exclusive.
        double margin = 23.0;
        if (screenDensity < 1.0)
            margin = 11.0; // smaller margin for low-density screens
        double left = 0.0 - margin;

        if (left < event.getX() && event.getX() < width + margin)
            if (left < event.getY() && event.getY() < height + margin)
                return true;

        return false;
    }

    /**
     * Converts a raw mode code string to the upper-case name of its operation mode,
     * used for resource name lookups. Unparsable codes count as 0.
     */
    public static String toDisplayCode(String modeCode) {
        int code;
        try {
            code = Integer.parseInt(modeCode);
        } catch (NumberFormatException e) {
            code = 0;
        }
        return OperationMode.fromCode(code).toString().toUpperCase(Locale.ENGLISH);
    }

    /** Clamps and validates a temperature setpoint against mode-specific min/max bounds. */
    public static String clampSetpoint(String mode, String setpoint) {
        int temp;
        try {
            temp = Integer.parseInt(setpoint);
        } catch (NumberFormatException e) {
            return "25"; // safe default
        }

        // Mode "0": below 18 gives "18", above 30 gives "30"; otherwise it continues through the
        // "1" checks.
        switch (mode) {
            case "0":
                if (temp < 18)
                    return "18";
                if (temp > 30)
                    return "30";
                // falls through
            case "1":
                // Mode "1" keeps 18–32, so "31" returns "31" and "35" returns "32".
                if (temp < 18)
                    return "18";
                if (temp > 32)
                    return "32";
                return setpoint;
            // Mode "2" is checked only against 10–30. Any mode not listed returns the setpoint
            // unchanged.
            case "2":
                break;
            default:
                return setpoint;
        }

        if (temp < 10)
            return "10";
        if (temp > 30)
            return "30";
        return setpoint;
    }

    public static String getDisplayName(DeviceNode node) {
        String name = activity.getResources().getString(2131624032);
        try {
            // A null node, endpoint detail or display name, or no endpoint, keeps the default
            // name. An empty name also keeps it.
            if (!node.endpoints.get(0).node.address.isEmpty())
                name = node.endpoints.get(0).node.address;
        } catch (NullPointerException | IndexOutOfBoundsException e) {
            // Keep the default name
        }
        return name;
    }

    /** Empties a list container before its rows are added again. */
    public static void reset(ViewGroup group) {
        group.removeAllViews();
    }

    /** Updates the clock text view with the current time in 24-hour format (HH:mm). */
    public static void updateClockText(TextView clockText) {
        Calendar cal = Calendar.getInstance();
        // Zero-padded 24-hour fields in the device time zone; 9:05 becomes "09:05".
        String hourStr = (cal.get(Calendar.HOUR_OF_DAY) < 10) ? "0" + cal.get(Calendar.HOUR_OF_DAY) : String.valueOf(cal.get(Calendar.HOUR_OF_DAY));
        String minStr = (cal.get(Calendar.MINUTE) < 10) ? "0" + cal.get(Calendar.MINUTE) : String.valueOf(cal.get(Calendar.MINUTE));
        clockText.setText("--- " + activity.getString(2131624047) + " " + hourStr + ":" + minStr + " ---");
    }

    /** Returns the file name, class name, method name and line number of the caller */
    public static String[] getCallerInfo() {
        String[] callerInfo = new String[4];

        try {
            throw new Exception();
        } catch (Exception e) {
            // caller info of method
            StackTraceElement[] traces = e.getStackTrace();
            // Index 0 is getCallerInfo itself, so index 1 is its caller. If the trace is too
            // short, all four entries stay null.
            if (traces != null && traces.length > 1) {
                callerInfo[0] = traces[1].getFileName();
                callerInfo[1] = traces[1].getClassName();
                callerInfo[2] = traces[1].getMethodName();
                callerInfo[3] = String.valueOf(traces[1].getLineNumber());
            }
            return callerInfo;
        }
    }

    public static String adjustMode(String currentMode, String modeCode) {
        // Case "2" falls into "3". Code "2" maps current "5" and "3" to "2"; code "3" maps "3" to
        // "2" and "5" to "3". Other inputs return unchanged.
        switch(modeCode) {
            case "2":
                if (currentMode.equals("5"))
                    currentMode = "2";
            case "3":
                if (currentMode.equals("3"))
                    currentMode = "2";
                else if (currentMode.equals("5"))
                    currentMode = "3";
                break;
        }
        return currentMode;
    }
}
