/*
 * Shows a status line on the unit control screen for unit error, communication error, holiday,
 * mode-batting and demand, and rearranges the layers around it. setState is the entry point: it
 * first undoes any non-normal state, then lets a running demand flag override the given state,
 * then toggles views, shifts the layout and calls showStatus. lastState is static, so the state
 * left on screen by one instance is what the next instance undoes. isShifted ensures shiftLayoutUp
 * reverses a single shiftLayoutDown. onClick explains the mode-batting and demand states, the only
 * ones for which showStatus attaches a click listener.
 */
package jp.co.peldarel.wwapp.view.unitcontrol;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import ao.peldarel.remoapp.MainActivity;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.wwapp.layers.LayerGroups;
import jp.co.peldarel.wwapp.view.climate.UnitState;

public final class UnitStatusPanel implements View.OnClickListener {
    /**
     * Shared by all instances. It records which non-normal layout is currently applied, so that
     * resetState knows what to undo.
     */
    private static UnitState lastState = UnitState.NORMAL;
    private UnitState currentState;
    private Boolean isShifted;
    private UnitDetailFragment fragment;
    private DeviceNode unit;
    private MainActivity activity;
    private Resources resources;
    private float density;
    private View rootView;
    private View statusView;
    private FrameLayout infoLayout;
    private TextView errorTitleText;
    private TextView errorCodeText;
    private TextView modeInfoText;
    private HashMap<String, String> controlInfo;
    private String displayName;

    /**
     * Looks up its views and the display name once. Later methods reuse them instead of searching
     * rootView again.
     */
    public UnitStatusPanel(UnitDetailFragment fragment2) {
        this.isShifted = Boolean.valueOf(false);
        this.fragment = fragment2;
        this.unit = fragment2.unit;
        this.activity = fragment2.activity;
        this.resources = fragment2.resources;
        this.density = fragment2.density;
        this.rootView = fragment2.rootView;
        this.statusView = this.rootView.findViewById(2131230798);
        this.infoLayout = (FrameLayout) this.rootView.findViewById(2131231505);
        this.errorTitleText = (TextView) this.rootView.findViewById(2131231074);
        this.errorCodeText = (TextView) this.rootView.findViewById(2131230891);
        this.modeInfoText = (TextView) this.rootView.findViewById(2131230852);
        this.controlInfo = fragment2.controlInfo;
        this.displayName = ControlUtils.getDisplayName(this.unit);
    }

    // Converts a numeric error code to its letter-digit display form, e.g. 0x41 to "H1".
    private static String formatErrorCode(String str) {
        // The value is split into a high nibble, where 1 to 9 pick a letter, and a low nibble,
        // where 0 to 9 stay digits and 10 to 15 become letters. For example, 58 is 0x3A and gives
        // "EA". A high nibble of 0 or 10 and above falls back to decimal, so 5 gives "5", 200
        // gives "200" and -5 gives "-5".
        String str2 = "";
        int parseInt = Integer.parseInt(str);
        int i = parseInt & 15;
        switch ((parseInt & ~15) >> 4) {
            case 1:
                str2 = "A";
                break;
            case 2:
                str2 = "C";
                break;
            case 3:
                str2 = "E";
                break;
            case 4:
                str2 = "H";
                break;
            case 5:
                str2 = "F";
                break;
            case 6:
                str2 = "J";
                break;
            case 7:
                str2 = "L";
                break;
            case 8:
                str2 = "P";
                break;
            case 9:
                str2 = "U";
                break;
            default:
                return String.valueOf(parseInt);
        }
        switch (i) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(str2);
                stringBuilder.append(String.valueOf(i));
                return stringBuilder.toString();
            case 10:
                StringBuilder stringBuilder2 = new StringBuilder();
                stringBuilder2.append(str2);
                stringBuilder2.append("A");
                return stringBuilder2.toString();
            case 11:
                StringBuilder stringBuilder3 = new StringBuilder();
                stringBuilder3.append(str2);
                stringBuilder3.append("H");
                return stringBuilder3.toString();
            case 12:
                StringBuilder stringBuilder4 = new StringBuilder();
                stringBuilder4.append(str2);
                stringBuilder4.append("C");
                return stringBuilder4.toString();
            case 13:
                StringBuilder stringBuilder5 = new StringBuilder();
                stringBuilder5.append(str2);
                stringBuilder5.append("J");
                return stringBuilder5.toString();
            case 14:
                StringBuilder stringBuilder6 = new StringBuilder();
                stringBuilder6.append(str2);
                stringBuilder6.append("E");
                return stringBuilder6.toString();
            case 15:
                StringBuilder stringBuilder7 = new StringBuilder();
                stringBuilder7.append(str2);
                stringBuilder7.append("F");
                return stringBuilder7.toString();
            default:
                return String.valueOf(parseInt);
        }
    }

    private void showError() {
        // Uses the first endpoint's code, keeping its last four decimal digits: 10065 becomes 65,
        // which is 0x41 and gives "H1".
        this.errorCodeText.setText(formatErrorCode(String.valueOf(this.fragment.unit.endpoints.get(0).node.getCode() % 10000)));
        showErrorInfo();
        // The shift must come before showStatus. shiftLayoutDown only moves margins while
        // statusView is still GONE, and showStatus makes it visible.
        shiftLayoutDown();
        showStatus();
    }

    /**
     * Hides the status line, removes the margin shift if it was applied, and undoes the holiday or
     * error layout according to lastState before marking the state NORMAL.
     */
    private void resetState() {
        hideStatus();
        if (this.isShifted.booleanValue()) {
            shiftLayoutUp();
        }
        if (lastState == UnitState.HOLIDAY) {
            clearHoliday();
        }
        if (lastState == UnitState.UNIT_ERROR || lastState == UnitState.COM_ERROR) {
            // Visibility 8 is View.GONE and 0 is View.VISIBLE. Error states swap the sensor layers
            // out for the info layout, and this swaps them back.
            this.infoLayout.setVisibility(8);
            for (String identifier : LayerGroups.sensorLayerIds) {
                this.rootView.findViewById(this.resources.getIdentifier(identifier, "id", this.activity.getPackageName())).setVisibility(0);
            }
        }
        lastState = UnitState.NORMAL;
    }

    private void showStatus() {
        String string = "";
        ImageView imageView = (ImageView) this.rootView.findViewById(2131230796);
        this.statusView.setVisibility(0);
        // The click listener is cleared on every call, and only the mode-batting and demand cases
        // attach it again.
        this.statusView.setOnClickListener(null);
        switch (this.currentState) {
            case UNIT_ERROR:
            case COM_ERROR:
                string = this.activity.getString(2131623997);
                imageView.setVisibility(0);
                imageView.setImageResource(2131165451);
                break;
            case HOLIDAY:
                string = this.activity.getString(2131623992);
                imageView.setVisibility(0);
                imageView.setImageResource(2131165467);
                break;
            case MODE_BATTING:
                string = this.activity.getString(2131623995);
                imageView.setVisibility(8);
                this.statusView.setOnClickListener(this);
                break;
            case DEMAND:
                string = this.activity.getString(2131623996);
                imageView.setVisibility(0);
                imageView.setImageResource(2131165440);
                this.statusView.setOnClickListener(this);
                break;
            // For any other state the layout is reset, and the label below is still set, to an
            // empty string.
            default:
                resetState();
                break;
        }
        ((TextView) this.rootView.findViewById(2131230797)).setText(string);
    }

    private void hideStatus() {
        this.statusView.setVisibility(8);
    }

    private void showErrorInfo() {
        for (String identifier : LayerGroups.sensorLayerIds) {
            this.rootView.findViewById(this.resources.getIdentifier(identifier, "id", this.activity.getPackageName())).setVisibility(8);
        }
        this.infoLayout.setVisibility(0);
    }

    /**
     * Reverses the view changes that setState makes for HOLIDAY. The mode info text is hidden only
     * when the fragment's mode is "0", "1" or "2".
     */
    private void clearHoliday() {
        for (String identifier : LayerGroups.circleLayerIds) {
            this.rootView.findViewById(this.resources.getIdentifier(identifier, "id", this.activity.getPackageName())).setVisibility(0);
        }
        this.rootView.findViewById(2131230962).setVisibility(8);
        this.rootView.findViewById(2131230812).setVisibility(0);
        this.rootView.findViewById(2131230810).setVisibility(0);
        this.rootView.findViewById(2131230813).setVisibility(8);
        this.rootView.findViewById(2131230811).setVisibility(8);
        if (this.fragment.mode.equals("0") || this.fragment.mode.equals("1") || this.fragment.mode.equals("2")) {
            this.modeInfoText.setVisibility(8);
        }
    }

    // Moves the central views down to make room for the status line, once.
    private void shiftLayoutDown() {
        // If the status line is already visible, or the shift was already applied, the margins
        // stay as they are and only the flag is set.
        if (this.statusView.getVisibility() != 8 || this.isShifted.booleanValue()) {
            this.isShifted = Boolean.valueOf(true);
            return;
        }
        View centerView = this.rootView.findViewById(2131231324);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) centerView.getLayoutParams();
        // Offsets are given in dp and scaled by density: at density 2.0 the central view moves 48
        // px and each circle layer 32 px.
        layoutParams.topMargin = (int) (((float) layoutParams.topMargin) + (this.density * 24.0f));
        centerView.requestLayout();
        for (String identifier : LayerGroups.circleLayerIds) {
            View findViewById = this.rootView.findViewById(this.resources.getIdentifier(identifier, "id", this.activity.getPackageName()));
            ViewGroup.MarginLayoutParams layoutParams2 = (ViewGroup.MarginLayoutParams) findViewById.getLayoutParams();
            layoutParams2.topMargin = (int) (((float) layoutParams2.topMargin) + (this.density * 16.0f));
            findViewById.requestLayout();
        }
        this.isShifted = Boolean.valueOf(true);
    }

    /**
     * Has no guard of its own, so callers must check isShifted first, as resetState does.
     */
    private void shiftLayoutUp() {
        View centerView = this.rootView.findViewById(2131231324);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) centerView.getLayoutParams();
        layoutParams.topMargin = (int) (((float) layoutParams.topMargin) - (this.density * 24.0f));
        centerView.requestLayout();
        for (String identifier : LayerGroups.circleLayerIds) {
            View findViewById = this.rootView.findViewById(this.resources.getIdentifier(identifier, "id", this.activity.getPackageName()));
            ViewGroup.MarginLayoutParams layoutParams2 = (ViewGroup.MarginLayoutParams) findViewById.getLayoutParams();
            layoutParams2.topMargin = (int) (((float) layoutParams2.topMargin) - (this.density * 16.0f));
            findViewById.requestLayout();
        }
        this.isShifted = Boolean.valueOf(false);
    }

    // A running demand control takes precedence over the given state.
    final void setState(UnitState status) {
        this.currentState = status;
        // Any previous non-normal layout is undone first, so lastState is NORMAL by the time a new
        // state is applied.
        if (lastState != UnitState.NORMAL) {
            resetState();
        }
        // A "dmnd_run" value of "1" in controlInfo overrides the requested state, and DEMAND is
        // then what gets recorded in lastState.
        if (this.controlInfo.containsKey("dmnd_run") && this.controlInfo.get("dmnd_run").equals("1")) {
            this.currentState = UnitState.DEMAND;
            shiftLayoutDown();
            showStatus();
            status = UnitState.DEMAND;
        } else {
            switch (status) {
                case UNIT_ERROR:
                    // A unit error shows the formatted code, while a communication error hides the
                    // code field and shows only its title.
                    this.errorCodeText.setVisibility(0);
                    this.errorTitleText.setText(2131624348);
                    showError();
                    break;
                case COM_ERROR:
                    this.errorCodeText.setVisibility(8);
                    this.errorTitleText.setText(2131624347);
                    showError();
                    break;
                case HOLIDAY:
                    for (String identifier : LayerGroups.circleLayerIds) {
                        // Visibility 4 is View.INVISIBLE, which hides the circle layers but keeps
                        // their space in the layout.
                        this.rootView.findViewById(this.resources.getIdentifier(identifier, "id", this.activity.getPackageName())).setVisibility(4);
                    }
                    this.rootView.findViewById(2131230962).setVisibility(0);
                    this.rootView.findViewById(2131230812).setVisibility(8);
                    this.rootView.findViewById(2131230810).setVisibility(8);
                    this.rootView.findViewById(2131230813).setVisibility(0);
                    this.rootView.findViewById(2131230811).setVisibility(0);
                    shiftLayoutDown();
                    showStatus();
                    break;
                case MODE_BATTING:
                    // The mode-batting status is shown only while the fragment's power is "1".
                    // Otherwise the method returns and lastState stays NORMAL.
                    if (this.fragment.power.equals("1")) {
                        shiftLayoutDown();
                        showStatus();
                        break;
                    }
                    return;
                default:
                    // NORMAL or any unlisted state clears the screen, and the given state is
                    // recorded as is.
                    resetState();
                    lastState = status;
                    return;
            }
        }
        lastState = status;
    }

    @Override
    public final void onClick(View view) {
        // Only the status line reacts. Its listener is set only for MODE_BATTING and DEMAND, so
        // "Unknown" is a fallback.
        if (view.getId() == 2131230798) {
            String string;
            switch (this.currentState) {
                case MODE_BATTING:
                    string = String.format(this.activity.getString(2131623993), new Object[]{this.displayName});
                    break;
                case DEMAND:
                    string = this.activity.getString(2131623994);
                    break;
                default:
                    string = "Unknown";
                    break;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
            // The dialog cannot be cancelled by touch. Key code 4 is KEYCODE_BACK: it dismisses
            // the dialog and pops the fragment back stack at once. Returning true consumes every
            // key event.
            AlertDialog.Builder messageBuilder = builder.setMessage(string).setCancelable(false).setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public final boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                    if (i == 4) {
                        dialogInterface.dismiss();
                        UnitStatusPanel.this.fragment.getFragmentManager().popBackStackImmediate();
                    }
                    return true;
                }
            });
            String string2 = this.activity.getString(2131624063);
            DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            };
            // The positive button only dismisses the dialog and leaves the fragment in place.
            messageBuilder.setPositiveButton(string2, okListener);
            builder.create().show();
        }
    }
}
