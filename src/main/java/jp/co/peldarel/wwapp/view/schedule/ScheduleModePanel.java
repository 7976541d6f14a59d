/*
 * Keeps a schedule editor's six mode buttons, a power button and a fan button in step with touch
 * input and with two shared fields, currentMode and currentTemp. loadIconsForLocale must run first
 * to fill the icon resource fields. handleTouch then routes each MotionEvent by view id, either to
 * the power on/off logic or, through onButtonTouch, to one of the mode codes "0" to "5". A
 * completed mode tap repaints every mode button so one shows selected, updates the mode label and
 * temperature text, drives a PanelSlideAnimator and, when notifyOnChange is set, tells the
 * ScheduleLevelPanel listener. showMode and setPowerImages repaint buttons from outside without
 * changing any state field.
 */
package jp.co.peldarel.wwapp.view.schedule;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ao.peldarel.remoapp.MainActivity;
import ao.peldarel.remoapp.R;

import java.util.Locale;

import jp.co.peldarel.dknetlib.info.impl.TemperatureCodec;
import jp.co.peldarel.dknetlib.a.a.state.OperationMode;
import jp.co.peldarel.wwapp.view.unitcontrol.ControlUtils;

public final class ScheduleModePanel {
    /**
     * Icons each mode button shows when it is not the current mode. Only loadIconsForLocale sets
     * them, so they stay 0 until it runs.
     */
    private int autoUnselectedRes;
    private int coolUnselectedRes;
    private int heatUnselectedRes;
    private int fanUnselectedRes;
    private int dryUnselectedRes;
    private int humidityUnselectedRes;
    /**
     * Icons shown while a mode button is held down (ACTION_DOWN).
     */
    private int autoPressedRes;
    private int coolPressedRes;
    private int heatPressedRes;
    private int fanPressedRes;
    private int dryPressedRes;
    private int humidityPressedRes;
    // Mode codes: "0" auto, "1" cool, "2" heat, "3" fan, "4" dry, "5" humidity
    String currentMode;
    /**
     * Set-point text in Celsius. Whenever the controller reports Fahrenheit it is parsed as a
     * double and converted, so it must hold a number by the time such a path runs. Switching to
     * auto, cool or heat from another mode resets it to "25".
     */
    String currentTemp;
    /**
     * Icon set for powerButton and fanButton: active and inactive for power, normal and off for
     * fan, and the pressed image of each.
     */
    protected int activeIconRes;
    protected int normalIconRes;
    protected int inactiveIconRes;
    protected int offIconRes;
    protected int pressedIconRes;
    protected int pressedModeRes;
    /**
     * Icons for the mode button that matches currentMode.
     */
    private int autoSelectedRes;
    private int coolSelectedRes;
    private int heatSelectedRes;
    private int fanSelectedRes;
    private int drySelectedRes;
    private int humiditySelectedRes;
    /**
     * True while the schedule is on. onButtonTouch reports no tap while it is false, so after the
     * off action the mode buttons do nothing until the power branch sets it again.
     */
    boolean powerOn = true;
    /**
     * When true, a change of mode is passed to listener through refresh, and a power-on into auto
     * restores its level through restoreSelection.
     */
    private boolean notifyOnChange = false;
    private boolean secondaryEnabled = false;
    private MainActivity mainActivity;
    private ImageButton powerButton;
    private ImageButton fanButton;
    private ImageButton autoButton;
    private ImageButton coolButton;
    private ImageButton heatButton;
    private ImageButton fanModeButton;
    private ImageButton dryButton;
    private ImageButton humidityButton;
    ScheduleLevelPanel listener;
    private String unitName;

    /**
     * Stores the views and flags only; no icons are loaded here. hideExtraModes removes auto, heat
     * and humidity, and secondaryEnabled false removes humidity. For example, secondaryEnabled
     * true with hideExtraModes true still leaves humidity hidden.
     */
    public ScheduleModePanel(MainActivity activity, ImageButton autoButton, ImageButton coolButton, ImageButton heatButton, ImageButton fanModeButton, ImageButton dryButton, ImageButton humidityButton, ImageButton powerButton, ImageButton fanButton, String unitName, ScheduleLevelPanel listener, boolean notifyOnChange, boolean secondaryEnabled, boolean hideExtraModes) {
        this.mainActivity = activity;
        this.powerButton = powerButton;
        this.fanButton = fanButton;
        this.autoButton = autoButton;
        this.coolButton = coolButton;
        this.heatButton = heatButton;
        this.fanModeButton = fanModeButton;
        this.dryButton = dryButton;
        this.humidityButton = humidityButton;
        this.listener = listener;
        this.unitName = unitName;
        this.notifyOnChange = notifyOnChange;
        this.secondaryEnabled = secondaryEnabled;
        // Without the secondary feature the button for mode "5" is set to GONE rather than
        // INVISIBLE, so it takes no layout space.
        if (!secondaryEnabled) {
            this.humidityButton.setVisibility(View.GONE);
        }

        if (hideExtraModes) {
            this.autoButton.setVisibility(View.GONE);
            this.heatButton.setVisibility(View.GONE);
            this.humidityButton.setVisibility(View.GONE);
        }

    }

    /**
     * Runs the press feedback for one mode button. It returns true only for an ACTION_UP (1)
     * inside button while powerOn is true. The hit test uses the given button, not the view that
     * received the event. Outside the button, the selected or unselected icon is restored by
     * comparing currentCode with buttonCode, so currentCode must not be null.
     */
    private boolean onButtonTouch(MotionEvent event, ImageButton button, String currentCode, String buttonCode, int selectedRes, int pressedRes, int unselectedRes) {
        boolean touchInside = ControlUtils.isTouchInside(event, button);
        boolean inside;
        if (touchInside) {
            inside = true;
        } else {
            inside = false;
            if (currentCode.equals(buttonCode)) {
                button.setImageResource(selectedRes);
            } else {
                button.setImageResource(unselectedRes);
            }
        }

        // ACTION_DOWN (0). Because this check runs after the outside restore, a down event always
        // ends showing the pressed icon.
        if (event.getAction() == 0) {
            button.setImageResource(pressedRes);
        }

        // ACTION_CANCEL (3) puts back the icon that matches the current mode.
        if (event.getAction() == 3) {
            if (currentCode.equals(buttonCode)) {
                button.setImageResource(selectedRes);
            } else {
                button.setImageResource(unselectedRes);
            }
        }

        // A release inside still yields false when powerOn is false, for example after the off
        // action, so callers skip the mode change.
        if (event.getAction() == 1 && inside) {
            inside = this.powerOn;
        } else {
            inside = false;
        }

        return inside;
    }

    /**
     * Fills every icon field from one of two sets, chosen by the default locale's language. It has
     * to run before handleTouch, showMode or setPowerImages, since until then every icon field is
     * 0. The locale is read at call time, so a later locale change needs another call.
     */
    public final void loadIconsForLocale() {
        // Matches any default locale whose language is that of Locale.JAPANESE, whatever its
        // country or variant part; every other locale gets the second set.
        if (Locale.getDefault().getLanguage().equals(Locale.JAPANESE.getLanguage())) {
            this.activeIconRes = 2131165526;
            this.normalIconRes = 2131165511;
            this.inactiveIconRes = 2131165523;
            this.offIconRes = 2131165514;
            this.pressedIconRes = 2131165522;
            this.pressedModeRes = 2131165510;
            this.autoSelectedRes = 2131165723;
            this.coolSelectedRes = 2131165946;
            this.heatSelectedRes = 2131166206;
            this.fanSelectedRes = 2131165970;
            this.drySelectedRes = 2131165958;
            this.humiditySelectedRes = 2131166218;
            this.autoUnselectedRes = 2131165720;
            this.coolUnselectedRes = 2131165943;
            this.heatUnselectedRes = 2131166203;
            this.fanUnselectedRes = 2131165967;
            this.dryUnselectedRes = 2131165955;
            this.humidityUnselectedRes = 2131166215;
            this.autoPressedRes = 2131165719;
            this.coolPressedRes = 2131165942;
            this.heatPressedRes = 2131166202;
            this.fanPressedRes = 2131165966;
            this.dryPressedRes = 2131165954;
            this.humidityPressedRes = 2131166214;
        } else {
            this.activeIconRes = 2131165525;
            this.normalIconRes = 2131165504;
            this.inactiveIconRes = 2131165516;
            this.offIconRes = 2131165513;
            this.pressedIconRes = 2131165521;
            this.pressedModeRes = 2131165509;
            this.autoSelectedRes = 2131165722;
            this.coolSelectedRes = 2131165945;
            this.heatSelectedRes = 2131166205;
            this.fanSelectedRes = 2131165969;
            this.drySelectedRes = 2131165957;
            this.humiditySelectedRes = 2131166217;
            this.autoUnselectedRes = 2131165713;
            this.coolUnselectedRes = 2131165936;
            this.heatUnselectedRes = 2131166196;
            this.fanUnselectedRes = 2131165960;
            this.dryUnselectedRes = 2131165948;
            this.humidityUnselectedRes = 2131166208;
            this.autoPressedRes = 2131165718;
            this.coolPressedRes = 2131165941;
            this.heatPressedRes = 2131166201;
            this.fanPressedRes = 2131165965;
            this.dryPressedRes = 2131165953;
            this.humidityPressedRes = 2131166213;
        }

    }

    /**
     * Dispatches one touch event by the id of view. Each branch returns at once while
     * animator.animating is true, so nothing changes mid-slide. Only a completed tap changes
     * powerOn, currentMode or currentTemp; other actions just swap pressed and resting icons.
     * tempLayout is made visible for modes "0" to "2" and left as it is for "3" to "5".
     */
    public final void handleTouch(View view, MotionEvent event, RelativeLayout tempLayout, TextView tempView, TextView modeLabel, PanelSlideAnimator animator, int slideMode) {
        int viewId = view.getId();
        boolean inside;
        // This id drives powerButton: press feedback uses pressedIconRes, and a completed tap
        // turns power on.
        if (viewId == R.id.button_schedule_mode_cool) {
            if (animator.animating) {
                return;
            }

            if (ControlUtils.isTouchInside(event, view)) {
                inside = true;
            } else {
                if (this.powerOn) {
                    this.powerButton.setImageResource(this.activeIconRes);
                } else {
                    this.powerButton.setImageResource(this.inactiveIconRes);
                }

                inside = false;
            }

            // On ACTION_DOWN the power button shows its pressed icon; the release below decides
            // whether power turns on.
            if (event.getAction() == 0) {
                this.powerButton.setImageResource(this.pressedIconRes);
            }

            // ACTION_CANCEL restores the icon that matches the current powerOn.
            if (event.getAction() == 3) {
                if (this.powerOn) {
                    this.powerButton.setImageResource(this.activeIconRes);
                } else {
                    this.powerButton.setImageResource(this.inactiveIconRes);
                }
            }

            // Turning on slides the panel in with slideIn(0) only if it is hidden, then redraws
            // the saved mode through updateModeView. In Fahrenheit, currentTemp is converted
            // first, so it must parse as a double, and currentMode must be non-null.
            if (event.getAction() == 1 && inside) {
                if (!animator.getShown()) {
                    animator.slideIn(0);
                }

                // Power and fan icons are set directly here rather than through setPowerImages, so
                // updateModeView repaints only the button for the saved mode.
                this.powerButton.setImageResource(this.activeIconRes);
                this.fanButton.setImageResource(this.normalIconRes);
                this.powerOn = true;
                if (MainActivity.getNetController().isCelsius()) {
                    this.updateModeView(this.currentMode, this.currentTemp, tempView, modeLabel);
                } else {
                    this.updateModeView(this.currentMode, String.valueOf(TemperatureCodec.celsiusToFahrenheit(Double.parseDouble(this.currentTemp))), tempView, modeLabel);
                }

                return;
            }
        } else {
            // This id drives the off action through fanButton. A completed tap slides the panel
            // out with setReverse(false), paints every mode button unselected and clears powerOn.
            if (viewId == R.id.button_schedule_mode_dry) {
                if (animator.animating) {
                    return;
                }

                if (ControlUtils.isTouchInside(event, view)) {
                    inside = true;
                } else {
                    // Outside the view while on, both the power and fan icons are restored; while
                    // off, only the fan icon is reset.
                    if (this.powerOn) {
                        this.powerButton.setImageResource(this.activeIconRes);
                        this.fanButton.setImageResource(this.normalIconRes);
                    } else {
                        this.fanButton.setImageResource(this.offIconRes);
                    }

                    inside = false;
                }

                // The fan button carries the press feedback for the off action.
                if (event.getAction() == 0) {
                    this.fanButton.setImageResource(this.pressedModeRes);
                }

                if (event.getAction() == 3) {
                    if (this.powerOn) {
                        this.powerButton.setImageResource(this.activeIconRes);
                        this.fanButton.setImageResource(this.normalIconRes);
                    } else {
                        this.fanButton.setImageResource(this.offIconRes);
                    }
                }

                // Anything but a release inside returns here without changing state.
                if (event.getAction() == 1 && inside) {
                    animator.setReverse(false);
                    animator.slideOut(slideMode);
                    // From here on, onButtonTouch rejects every mode tap until the power branch
                    // sets powerOn again.
                    this.fanButton.setImageResource(this.offIconRes);
                    this.powerButton.setImageResource(this.inactiveIconRes);
                    this.autoButton.setImageResource(this.autoUnselectedRes);
                    this.coolButton.setImageResource(this.coolUnselectedRes);
                    this.heatButton.setImageResource(this.heatUnselectedRes);
                    this.fanModeButton.setImageResource(this.fanUnselectedRes);
                    this.dryButton.setImageResource(this.dryUnselectedRes);
                    this.humidityButton.setImageResource(this.humidityUnselectedRes);
                    this.powerOn = false;
                } else {
                    return;
                }
            }

            // This id selects mode "0" through autoButton. onButtonTouch gives the press feedback
            // and says whether the tap counts.
            if (viewId == R.id.button_schedule_mode_fan) {
                if (animator.animating) {
                    return;
                }

                if (this.onButtonTouch(event, this.autoButton, this.currentMode, "0", this.autoSelectedRes, this.autoPressedRes, this.autoUnselectedRes)) {
                    // The header slides in only when it is not already shown. Later picks of auto,
                    // cool or heat find it shown, so animator.modeCode keeps the code of the mode
                    // that opened it.
                    if (!animator.getHeaderShown()) {
                        animator.slideIn(1);
                        animator.setHeaderShown(true);
                        animator.setReverse(false);
                        animator.modeCode = "0";
                    }

                    // The label comes from a string resource id fixed per mode; updateModeView
                    // uses the same id for auto.
                    modeLabel.setText(2131624051);
                    this.autoButton.setImageResource(this.autoSelectedRes);
                    this.coolButton.setImageResource(this.coolUnselectedRes);
                    this.heatButton.setImageResource(this.heatUnselectedRes);
                    this.fanModeButton.setImageResource(this.fanUnselectedRes);
                    this.dryButton.setImageResource(this.dryUnselectedRes);
                    this.humidityButton.setImageResource(this.humidityUnselectedRes);
                    // Reselecting the current mode keeps its temperature. Coming from another mode
                    // resets it and, if notifyOnChange is set, asks listener to refresh for Auto.
                    if (this.currentMode.equals("0")) {
                        if (MainActivity.getNetController().isCelsius()) {
                            tempView.setText(this.currentTemp);
                        } else {
                            tempView.setText(String.valueOf(TemperatureCodec.celsiusToFahrenheit(Double.parseDouble(this.currentTemp))));
                        }
                    } else {
                        // "25" is the Celsius value written for a newly chosen temperature mode;
                        // the Fahrenheit path below converts it for display.
                        this.currentTemp = "25";
                        if (this.notifyOnChange) {
                            this.listener.refresh(OperationMode.Auto);
                        }
                    }

                    // Runs on both paths, so tempView always ends showing currentTemp in the
                    // active unit.
                    if (MainActivity.getNetController().isCelsius()) {
                        tempView.setText(this.currentTemp);
                    } else {
                        tempView.setText(String.valueOf(TemperatureCodec.celsiusToFahrenheit(Double.parseDouble(this.currentTemp))));
                    }

                    tempLayout.setVisibility(View.VISIBLE);
                    // currentMode is updated last so that the comparison above still sees the
                    // previous mode.
                    this.currentMode = "0";
                } else {
                    return;
                }
            }

            // Same flow as the previous branch for mode "1" through coolButton, telling listener
            // about Cool.
            if (viewId == R.id.button_schedule_mode_auto) {
                if (animator.animating) {
                    return;
                }

                if (this.onButtonTouch(event, this.coolButton, this.currentMode, "1", this.coolSelectedRes, this.coolPressedRes, this.coolUnselectedRes)) {
                    if (!animator.getHeaderShown()) {
                        animator.slideIn(1);
                        animator.setHeaderShown(true);
                        animator.setReverse(false);
                        animator.modeCode = "1";
                    }

                    modeLabel.setText(2131624052);
                    this.autoButton.setImageResource(this.autoUnselectedRes);
                    this.coolButton.setImageResource(this.coolSelectedRes);
                    this.heatButton.setImageResource(this.heatUnselectedRes);
                    this.fanModeButton.setImageResource(this.fanUnselectedRes);
                    this.dryButton.setImageResource(this.dryUnselectedRes);
                    this.humidityButton.setImageResource(this.humidityUnselectedRes);
                    if (this.currentMode.equals("1")) {
                        if (MainActivity.getNetController().isCelsius()) {
                            tempView.setText(this.currentTemp);
                        } else {
                            tempView.setText(String.valueOf(TemperatureCodec.celsiusToFahrenheit(Double.parseDouble(this.currentTemp))));
                        }
                    } else {
                        this.currentTemp = "25";
                        if (this.notifyOnChange) {
                            this.listener.refresh(OperationMode.Cool);
                        }
                    }

                    if (MainActivity.getNetController().isCelsius()) {
                        tempView.setText(this.currentTemp);
                    } else {
                        tempView.setText(String.valueOf(TemperatureCodec.celsiusToFahrenheit(Double.parseDouble(this.currentTemp))));
                    }

                    tempLayout.setVisibility(View.VISIBLE);
                    this.currentMode = "1";
                    return;
                }
            }

            // Same flow for mode "2" through heatButton, telling listener about Heat.
            if (viewId == R.id.button_schedule_mode_heat) {
                if (animator.animating) {
                    return;
                }

                if (this.onButtonTouch(event, this.heatButton, this.currentMode, "2", this.heatSelectedRes, this.heatPressedRes, this.heatUnselectedRes)) {
                    if (!animator.getHeaderShown()) {
                        animator.slideIn(1);
                        animator.setHeaderShown(true);
                        animator.setReverse(false);
                        animator.modeCode = "2";
                    }

                    modeLabel.setText(2131624055);
                    this.autoButton.setImageResource(this.autoUnselectedRes);
                    this.coolButton.setImageResource(this.coolUnselectedRes);
                    this.heatButton.setImageResource(this.heatSelectedRes);
                    this.fanModeButton.setImageResource(this.fanUnselectedRes);
                    this.dryButton.setImageResource(this.dryUnselectedRes);
                    this.humidityButton.setImageResource(this.humidityUnselectedRes);
                    if (this.currentMode.equals("2")) {
                        if (MainActivity.getNetController().isCelsius()) {
                            tempView.setText(this.currentTemp);
                        } else {
                            tempView.setText(String.valueOf(TemperatureCodec.celsiusToFahrenheit(Double.parseDouble(this.currentTemp))));
                        }
                    } else {
                        this.currentTemp = "25";
                        if (this.notifyOnChange) {
                            this.listener.refresh(OperationMode.Heat);
                        }
                    }

                    if (MainActivity.getNetController().isCelsius()) {
                        tempView.setText(this.currentTemp);
                    } else {
                        tempView.setText(String.valueOf(TemperatureCodec.celsiusToFahrenheit(Double.parseDouble(this.currentTemp))));
                    }

                    tempLayout.setVisibility(View.VISIBLE);
                    this.currentMode = "2";
                    return;
                }
            }

            // This id selects mode "3" through fanModeButton. Modes "3" to "5" carry no
            // temperature: currentTemp is kept and tempLayout is not touched.
            if (viewId == R.id.button_schedule_mode_fanfast) {
                if (animator.animating) {
                    return;
                }

                if (this.onButtonTouch(event, this.fanModeButton, this.currentMode, "3", this.fanSelectedRes, this.fanPressedRes, this.fanUnselectedRes)) {
                    // If the animator's extra or secondary panel is up, or slideMode is 1, the
                    // panel slides out in reverse and the new code is stored in modeCode;
                    // otherwise it slides in with slideIn(2). For example, slideMode 0 with
                    // neither panel up takes slideIn(2).
                    if (animator.getExtraActive() || animator.getSecondaryShown() || slideMode == 1) {
                        animator.setReverse(true);
                        animator.slideOut(slideMode);
                        animator.modeCode = "3";
                    } else {
                        animator.slideIn(2);
                    }

                    modeLabel.setText(2131624054);
                    this.autoButton.setImageResource(this.autoUnselectedRes);
                    this.coolButton.setImageResource(this.coolUnselectedRes);
                    this.heatButton.setImageResource(this.heatUnselectedRes);
                    this.fanModeButton.setImageResource(this.fanSelectedRes);
                    this.dryButton.setImageResource(this.dryUnselectedRes);
                    this.humidityButton.setImageResource(this.humidityUnselectedRes);
                    // listener is told only on an actual change. For example, "4" to "3" refreshes
                    // for Fan, but "3" to "3" does not.
                    if (!this.currentMode.equals("3") && this.notifyOnChange) {
                        this.listener.refresh(OperationMode.Fan);
                    }

                    this.currentMode = "3";
                    return;
                }
            }

            // Same flow for mode "4" through dryButton, telling listener about Dry.
            if (viewId == R.id.schedule_mode_off) {
                if (animator.animating) {
                    return;
                }

                if (this.onButtonTouch(event, this.dryButton, this.currentMode, "4", this.drySelectedRes, this.dryPressedRes, this.dryUnselectedRes)) {
                    if (animator.getExtraActive() || animator.getSecondaryShown() || slideMode == 1) {
                        animator.setReverse(true);
                        animator.slideOut(slideMode);
                        animator.modeCode = "4";
                    } else {
                        animator.slideIn(2);
                    }

                    modeLabel.setText(2131624053);
                    this.autoButton.setImageResource(this.autoUnselectedRes);
                    this.coolButton.setImageResource(this.coolUnselectedRes);
                    this.heatButton.setImageResource(this.heatUnselectedRes);
                    this.fanModeButton.setImageResource(this.fanUnselectedRes);
                    this.dryButton.setImageResource(this.drySelectedRes);
                    this.humidityButton.setImageResource(this.humidityUnselectedRes);
                    if (!this.currentMode.equals("4") && this.notifyOnChange) {
                        this.listener.refresh(OperationMode.Dry);
                    }

                    this.currentMode = "4";
                    return;
                }
            }

            // Same flow for mode "5" through humidityButton, telling listener about Humidity.
            if (viewId == R.id.button_schedule_mode_off) {
                if (animator.animating) {
                    return;
                }

                if (this.onButtonTouch(event, this.humidityButton, this.currentMode, "5", this.humiditySelectedRes, this.humidityPressedRes, this.humidityUnselectedRes)) {
                    if (animator.getExtraActive() || animator.getSecondaryShown() || slideMode == 1) {
                        animator.setReverse(true);
                        animator.slideOut(slideMode);
                        animator.modeCode = "5";
                    } else {
                        animator.slideIn(2);
                    }

                    modeLabel.setText(2131624056);
                    this.autoButton.setImageResource(this.autoUnselectedRes);
                    this.coolButton.setImageResource(this.coolUnselectedRes);
                    this.heatButton.setImageResource(this.heatUnselectedRes);
                    this.fanModeButton.setImageResource(this.fanUnselectedRes);
                    this.dryButton.setImageResource(this.dryUnselectedRes);
                    this.humidityButton.setImageResource(this.humiditySelectedRes);
                    if (!this.currentMode.equals("5") && this.notifyOnChange) {
                        this.listener.refresh(OperationMode.Humidity);
                    }

                    this.currentMode = "5";
                }
            }
        }

    }

    /**
     * Repaints the six mode buttons so only the one for mode shows selected, without changing
     * currentMode, currentTemp or powerOn. Any string other than "0" to "5" leaves modeIndex at -1
     * and matches no case, so nothing is painted. mode must not be null, since its hashCode is
     * read.
     */
    public final void showMode(String mode) {
        byte modeIndex = -1;
        // A one-character string's hashCode is its char value, so "0" hashes to 48 and "5" to 53.
        // equals then guards against other strings with the same hash.
        switch(mode.hashCode()) {
            case 48:
                if (mode.equals("0")) {
                    modeIndex = 0;
                }
                break;
            case 49:
                if (mode.equals("1")) {
                    modeIndex = 1;
                }
                break;
            case 50:
                if (mode.equals("2")) {
                    modeIndex = 2;
                }
                break;
            case 51:
                if (mode.equals("3")) {
                    modeIndex = 3;
                }
                break;
            case 52:
                if (mode.equals("4")) {
                    modeIndex = 4;
                }
                break;
            case 53:
                if (mode.equals("5")) {
                    modeIndex = 5;
                }
        }

        // Each case paints all six buttons, so the result does not depend on what was shown
        // before.
        switch(modeIndex) {
            case 0:
                this.autoButton.setImageResource(this.autoSelectedRes);
                this.coolButton.setImageResource(this.coolUnselectedRes);
                this.heatButton.setImageResource(this.heatUnselectedRes);
                this.fanModeButton.setImageResource(this.fanUnselectedRes);
                this.dryButton.setImageResource(this.dryUnselectedRes);
                this.humidityButton.setImageResource(this.humidityUnselectedRes);
                break;
            case 1:
                this.autoButton.setImageResource(this.autoUnselectedRes);
                this.coolButton.setImageResource(this.coolSelectedRes);
                this.heatButton.setImageResource(this.heatUnselectedRes);
                this.fanModeButton.setImageResource(this.fanUnselectedRes);
                this.dryButton.setImageResource(this.dryUnselectedRes);
                this.humidityButton.setImageResource(this.humidityUnselectedRes);
                break;
            case 2:
                this.autoButton.setImageResource(this.autoUnselectedRes);
                this.coolButton.setImageResource(this.coolUnselectedRes);
                this.heatButton.setImageResource(this.heatSelectedRes);
                this.fanModeButton.setImageResource(this.fanUnselectedRes);
                this.dryButton.setImageResource(this.dryUnselectedRes);
                this.humidityButton.setImageResource(this.humidityUnselectedRes);
                break;
            case 3:
                this.autoButton.setImageResource(this.autoUnselectedRes);
                this.coolButton.setImageResource(this.coolUnselectedRes);
                this.heatButton.setImageResource(this.heatUnselectedRes);
                this.fanModeButton.setImageResource(this.fanSelectedRes);
                this.dryButton.setImageResource(this.dryUnselectedRes);
                this.humidityButton.setImageResource(this.humidityUnselectedRes);
                break;
            case 4:
                this.autoButton.setImageResource(this.autoUnselectedRes);
                this.coolButton.setImageResource(this.coolUnselectedRes);
                this.heatButton.setImageResource(this.heatUnselectedRes);
                this.fanModeButton.setImageResource(this.fanUnselectedRes);
                this.dryButton.setImageResource(this.drySelectedRes);
                this.humidityButton.setImageResource(this.humidityUnselectedRes);
                break;
            case 5:
                this.autoButton.setImageResource(this.autoUnselectedRes);
                this.coolButton.setImageResource(this.coolUnselectedRes);
                this.heatButton.setImageResource(this.heatUnselectedRes);
                this.fanModeButton.setImageResource(this.fanUnselectedRes);
                this.dryButton.setImageResource(this.dryUnselectedRes);
                this.humidityButton.setImageResource(this.humiditySelectedRes);
        }

    }

    /**
     * Marks only the button for mode as selected and sets the mode label, leaving the other
     * buttons as they are. Its only caller is the power-on tap in handleTouch. Auto, cool and heat
     * also write temp into tempView; fan, dry and humidity leave it as it is.
     */
    private void updateModeView(String mode, String temp, TextView tempView, TextView modeLabel) {
        byte modeIndex = -1;
        switch(mode.hashCode()) {
            case 48:
                if (mode.equals("0")) {
                    modeIndex = 0;
                }
                break;
            case 49:
                if (mode.equals("1")) {
                    modeIndex = 1;
                }
                break;
            case 50:
                if (mode.equals("2")) {
                    modeIndex = 2;
                }
                break;
            case 51:
                if (mode.equals("3")) {
                    modeIndex = 3;
                }
                break;
            case 52:
                if (mode.equals("4")) {
                    modeIndex = 4;
                }
                break;
            case 53:
                if (mode.equals("5")) {
                    modeIndex = 5;
                }
        }

        // Only auto calls listener.restoreSelection, passing the listener's own selectedLevel, and
        // only when notifyOnChange is set.
        switch(modeIndex) {
            case 0:
                this.autoButton.setImageResource(this.autoSelectedRes);
                tempView.setText(temp);
                modeLabel.setText(2131624051);
                if (this.notifyOnChange) {
                    this.listener.restoreSelection(this.listener.selectedLevel, OperationMode.Auto);
                }
                break;
            case 1:
                this.coolButton.setImageResource(this.coolSelectedRes);
                tempView.setText(temp);
                modeLabel.setText(2131624052);
                break;
            case 2:
                this.heatButton.setImageResource(this.heatSelectedRes);
                tempView.setText(temp);
                modeLabel.setText(2131624055);
                break;
            case 3:
                this.fanModeButton.setImageResource(this.fanSelectedRes);
                modeLabel.setText(2131624054);
                break;
            case 4:
                this.dryButton.setImageResource(this.drySelectedRes);
                modeLabel.setText(2131624053);
                break;
            case 5:
                this.humidityButton.setImageResource(this.humiditySelectedRes);
                modeLabel.setText(2131624056);
        }

    }

    /**
     * Paints the power state without changing powerOn. Turning on sets only the power and fan
     * icons, leaving the mode buttons to showMode. Turning off also paints every mode button
     * unselected, the same as the off tap in handleTouch.
     */
    public final void setPowerImages(boolean on) {
        if (on) {
            this.powerButton.setImageResource(this.activeIconRes);
            this.fanButton.setImageResource(this.normalIconRes);
        } else {
            this.fanButton.setImageResource(this.offIconRes);
            this.powerButton.setImageResource(this.inactiveIconRes);
            this.autoButton.setImageResource(this.autoUnselectedRes);
            this.coolButton.setImageResource(this.coolUnselectedRes);
            this.heatButton.setImageResource(this.heatUnselectedRes);
            this.fanModeButton.setImageResource(this.fanUnselectedRes);
            this.dryButton.setImageResource(this.dryUnselectedRes);
            this.humidityButton.setImageResource(this.humidityUnselectedRes);
        }

    }
}
