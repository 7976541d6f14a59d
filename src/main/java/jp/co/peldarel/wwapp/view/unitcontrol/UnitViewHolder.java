package jp.co.peldarel.wwapp.view.unitcontrol;

import android.content.res.Resources;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import ao.peldarel.remoapp.MainActivity;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.convert.Region;

/**
 * Holds view references and values taken from the host screen.
 */
public final class UnitViewHolder {
    UnitDetailFragment context;
    MainActivity activity;
    Resources resources;
    String unitId;
    Region unitInfo;

    // Status area
    TextView modeLabel;
    SeekArc tempDial;
    TextView altLabel;
    ImageView modeIcon;
    TextView timeLabel;

    // Control buttons
    ImageButton upButton;
    ImageButton downButton;
    ImageView leftIcon;
    ImageView rightIcon;
    ImageView extraIcon;

    String unitName;
    HashMap<String, String> settings;
    String temperatureSetting;

    // Last color applied while the unit mode is "0"
    static int lastColor;
    private String unitMode;

    public UnitViewHolder(UnitDetailFragment host) {
        context = host;
        activity = host.activity;
        resources = host.resources;
        unitInfo = host.region;

        modeLabel = host.modeText;
        tempDial = host.seekArc;
        altLabel = host.altLabel;
        modeIcon = host.modeIcon;
        timeLabel = host.timeLabel;
        upButton = host.tempUpButton;
        downButton = host.tempDownButton;
        leftIcon = host.tempDownIcon;
        rightIcon = host.tempUpIcon;
        extraIcon = host.extraIcon;

        unitName = host.unitName;
        settings = host.controlInfo;
        // unitMode is read once here, so later host changes do not affect when lastColor is
        // recorded.
        unitMode = host.mode;
    }

    /**
     * Applies the text color to the labels and sets the mode icon
     * depending on the controller's temperature unit.
     */
    final void applyTextColors() {
        modeLabel.setTextColor(resources.getColor(2131034341));
        // Unit 0 is TypedValue.COMPLEX_UNIT_PX and getTextSize returns pixels, so the size is
        // re-applied unchanged.
        modeLabel.setTextSize(0, modeLabel.getTextSize());
        // The icon follows the shared net controller's temperature unit (°C or °F), not this
        // holder's settings.
        modeIcon.setImageResource(MainActivity.getNetController().isCelsius() ? 2131165646 : 2131165652);
        altLabel.setTextColor(resources.getColor(2131034341));
        altLabel.setTextSize(0, altLabel.getTextSize());
        timeLabel.setTextColor(resources.getColor(2131034341));
        timeLabel.setTextSize(0, timeLabel.getTextSize());
    }

    /**
     * Resolves a color resource named after the mode and the clamped setpoint
     * and applies it to the circle view. Falls back to a default color if the
     * resource isn't found.
     */
    final void applyTempColor(String mode, RemoCircleView colorView) {
        int color;
        try {
            // Example: mode "0" with setpoint "35" clamps to "30", giving "<display code>_30". A
            // missing or non-numeric setpoint yields "25".
            String resourceName = ControlUtils.toDisplayCode(mode) + "_" + ControlUtils.clampSetpoint(mode, temperatureSetting);
            // An unknown name gives ID 0, and getColor(0) throws NotFoundException, which leads to
            // the fallback color.
            int colorResId = resources.getIdentifier(resourceName, "color", activity.getPackageName());
            color = resources.getColor(colorResId);
        } catch (Resources.NotFoundException e) {
            color = resources.getColor(2131034361);
        }

        colorView.setColor(color, 100);

        // Remember the color when the unit mode is "0"
        if (unitMode.equals("0"))
            lastColor = color;
    }

    final void refreshTextSizes() {
        modeLabel.setTextSize(0, modeLabel.getTextSize());
        altLabel.setTextSize(0, altLabel.getTextSize());
        timeLabel.setTextSize(0, timeLabel.getTextSize());
    }

    /** Shows operating (ON/active) view elements */
    final void showOperatingView() {
        modeLabel.setVisibility(View.VISIBLE);
        modeIcon.setVisibility(View.VISIBLE);
        // altLabel is shown only when the mode label and icon are hidden. The time label and extra
        // icon stay visible in both states.
        altLabel.setVisibility(View.GONE);
        timeLabel.setVisibility(View.VISIBLE);
        extraIcon.setVisibility(View.VISIBLE);
        upButton.setVisibility(View.VISIBLE);
        leftIcon.setVisibility(View.VISIBLE);
        downButton.setVisibility(View.VISIBLE);
        rightIcon.setVisibility(View.VISIBLE);
    }

    /** Shows idle/standby (OFF) view elements */
    final void showIdleView() {
        modeLabel.setVisibility(View.GONE);
        modeIcon.setVisibility(View.GONE);
        altLabel.setVisibility(View.VISIBLE);
        timeLabel.setVisibility(View.VISIBLE);
        extraIcon.setVisibility(View.VISIBLE);
        upButton.setVisibility(View.GONE);
        leftIcon.setVisibility(View.GONE);
        downButton.setVisibility(View.GONE);
        rightIcon.setVisibility(View.GONE);
    }
}
