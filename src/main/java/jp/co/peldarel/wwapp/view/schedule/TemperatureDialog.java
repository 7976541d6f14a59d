/*
 * Shows an AlertDialog where a setpoint is chosen on a SeekArc or stepped by plus and minus
 * buttons, with the temperature field tracking the value between minTemp and maxTemp. Every change
 * ends in updateTemperatureText, which shows the arc's progress as a number or as L, M or H and
 * then calls updateColor to tint the circle and the button icons. A long press starts a
 * ProgressTicker whose Handler steps the value repeatedly, and onTouch cancels it when the finger
 * lifts or the gesture is cancelled. The ScrollView and SeekArc pass touch interception back and
 * forth so dragging the arc does not scroll the dialog.
 */
package jp.co.peldarel.wwapp.view.schedule;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import ao.peldarel.remoapp.MainActivity;
import ao.peldarel.remoapp.R;

import jp.co.peldarel.dknetlib.a.a.state.DeviceCapability;
import jp.co.peldarel.wwapp.view.unitcontrol.ControlUtils;
import jp.co.peldarel.wwapp.view.unitcontrol.ProgressTicker;
import jp.co.peldarel.wwapp.view.unitcontrol.RemoCircleView;
import jp.co.peldarel.wwapp.view.unitcontrol.SeekArc;

public final class TemperatureDialog extends AlertDialog implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener, SeekArc.OnSeekArcChangeListener {
    MainActivity activity;
    RemoCircleView circleView;
    SeekArc seekArc;
    /**
     * Button steps keep temperature within minTemp..maxTemp, and both bounds start at 0; mode
     * supplies the colour-name prefix used by updateColor.
     */
    int temperature = 25;
    String mode = "AUTO_";
    int minTemp = 0;
    int maxTemp = 0;
    TextView label;
    Resources resources;
    DeviceCapability settings;
    private TextView temperatureText;
    private ImageView autoIcon;
    private ImageView increaseIcon;
    private ImageView decreaseIcon;
    private ImageButton increaseButton;
    private ImageButton decreaseButton;
    private ProgressTicker repeatTask;
    private ScrollView scrollView;

    public TemperatureDialog(Context context) {
        super(context);
        // The context must be a MainActivity; any other Context fails this cast.
        activity = (MainActivity) context;
        if (activity != null) resources = activity.getResources();
        View view = LayoutInflater.from(this.getContext()).inflate(R.layout.dialog_temp2, null);
        circleView = (RemoCircleView) view.findViewById(R.id.tempCircleView_dialog);
        seekArc = (SeekArc) view.findViewById(R.id.tempSeekBar_dialog);

        seekArc.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While the arc is touched, parents may not intercept the gesture, so a drag turns
                // the arc instead of scrolling the ScrollView around it.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        seekArc.setOnSeekArcChangeListener(this);
        temperatureText = (TextView) view.findViewById(R.id.seekBarText);
        autoIcon = (ImageView) view.findViewById(R.id.SeekBar_auto);
        autoIcon.setImageResource(MainActivity.getNetController().isCelsius() ? R.drawable.temp_focus_am : R.drawable.temp_focus_pm);
        increaseIcon = (ImageView) view.findViewById(R.id.seekBar_plus);
        decreaseIcon = (ImageView) view.findViewById(R.id.SeekBar_minus);
        label = (TextView) view.findViewById(R.id.temp_textView);
        updateTemperatureText();
        increaseButton = (ImageButton) view.findViewById(R.id.btn_temp_plus_dialog);
        increaseButton.setOnClickListener(this);
        increaseButton.setOnTouchListener(this);
        increaseButton.setOnLongClickListener(this);
        decreaseButton = (ImageButton) view.findViewById(R.id.btn_temp_minus_dialog);
        decreaseButton.setOnClickListener(this);
        decreaseButton.setOnTouchListener(this);
        decreaseButton.setOnLongClickListener(this);

        scrollView = (ScrollView)view.findViewById(R.id.seekArcScroll);
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A touch on the scroll area gives interception back, so scrolling works again
                // after the arc is released.
                v.getParent().requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });

        this.setView(view);
    }

    /**
     * Any mode other than the three listed maps to "0", the same code as AUTO_.
     */
    static String modeToCode(String mode) {
        switch (mode) {
            case "AUTO_":
                return "0";
            case "COOL_":
                return "1";
            case "HEAT_":
                return "2";
            default:
                return "0";
        }
    }

    /**
     * Greys out the plus icon at maxTemp and the minus icon at minTemp, then tints the circle with
     * a colour resource named mode plus value. Example: mode "COOL_" with progress 24 looks up a
     * color named "COOL_" followed by what ControlUtils.clampSetpoint returns for "1" and "24".
     * Each reachable name needs a matching color resource, because getIdentifier returns 0 for a
     * missing one.
     */
    private void updateColor() {
        if (temperature == maxTemp) {
            increaseIcon.setImageResource(R.drawable.btn_temp_up_disable);
        } else {
            increaseIcon.setImageResource(R.drawable.btn_temp_up);
        }
        if (temperature == minTemp) {
            decreaseIcon.setImageResource(R.drawable.btn_temp_down_disable);
        } else {
            decreaseIcon.setImageResource(R.drawable.btn_temp_down);
        }
        String colorname = String.valueOf(seekArc.getProgress());
        if (mode.equals("AUTO_") || mode.equals("COOL_") || mode.equals("HEAT_")) {
            colorname = ControlUtils.clampSetpoint(modeToCode(mode), colorname);
        }
        colorname = mode + colorname;
        int resID = activity.getResources().getIdentifier(colorname, "color", activity.getPackageName());
        circleView.setColor(activity.getResources().getColor(resID), 100);
    }

    @Override
    public void onStartTrackingTouch() {

    }

    @Override
    public void onProgressChanged(int temp) {
        this.temperature = temp;
        updateColor();
        updateTemperatureText();
    }

    @Override
    public void onStopTrackingTouch() {
        seekArc.setProgress(seekArc.getProgress());
        updateTemperatureText();
    }

    /**
     * Reads the arc's progress rather than the temperature field.
     */
    public String getTemperatureString() {
        return String.valueOf(seekArc.getProgress());
    }

    final void updateTemperatureText() {
        int progress = this.seekArc.getProgress();

        // 10..50 and 50..122 are set temperatures; -1, 0 and 1 stand for L, M and H
        if ((10 <= progress && progress <= 50) || (50 <= progress && progress <= 122)) {
            autoIcon.setVisibility(View.VISIBLE);
            temperatureText.setText(String.valueOf(progress));
        } else if (progress == -1) {
            autoIcon.setVisibility(View.INVISIBLE);
            temperatureText.setText("L");
        } else if (progress == 0) {
            autoIcon.setVisibility(View.INVISIBLE);
            temperatureText.setText("M");
        } else if (progress == 1) {
            autoIcon.setVisibility(View.INVISIBLE);
            temperatureText.setText("H");
        } else {
            autoIcon.setVisibility(View.INVISIBLE);
            temperatureText.setText("");
        }

        updateColor();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_temp_plus_dialog:
                // A short click moves one degree inside the bounds, e.g. 24 becomes 25 unless
                // maxTemp is 24; setProgress moves the arc and the text and colours are refreshed.
                if (temperature < maxTemp) {
                    temperature++;
                    seekArc.setProgress(temperature);
                    updateTemperatureText();
                }
                break;
            case R.id.btn_temp_minus_dialog:
                if (temperature > minTemp) {
                    temperature--;
                    seekArc.setProgress(temperature);
                    updateTemperatureText();
                }
                break;
        }
    }


    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.btn_temp_plus_dialog:
                // Each tick from ProgressTicker arrives on this Handler, created here on the UI
                // thread during the long press, so it can change views.
                repeatTask = new ProgressTicker(new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        if (temperature < maxTemp) {
                            temperature++;
                            seekArc.setProgress(temperature);
                            updateTemperatureText();
                        }
                    }
                });
                break;
            case R.id.btn_temp_minus_dialog:
                repeatTask = new ProgressTicker(new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        if (temperature > minTemp) {
                            temperature--;
                            seekArc.setProgress(temperature);
                            updateTemperatureText();
                        }
                    }
                });
                break;

            default:
                return false;
        }
        // Returning false lets the button still perform a click on release, which onTouch
        // balances.
        repeatTask.execute();
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Releasing a long press steps the value back by one against the direction of the button
        // A cancelled gesture gets no click afterwards, so the repeat just stops without a step.
        if (event.getAction() == MotionEvent.ACTION_CANCEL && repeatTask != null) {
            repeatTask.cancel(true);
            repeatTask = null;
            return false;
        }
        switch (v.getId()) {
            case R.id.btn_temp_plus_dialog:
                // The click that follows this release adds one more step through onClick, so
                // taking one off here leaves the value where the repeat stopped.
                if (event.getAction() == MotionEvent.ACTION_UP && repeatTask != null) {
                    temperature = temperature - 1;
                    repeatTask.cancel(true);
                    repeatTask = null;
                }
                break;
            case R.id.btn_temp_minus_dialog:
                if (event.getAction() == MotionEvent.ACTION_UP && repeatTask != null) {
                    temperature++;
                    repeatTask.cancel(true);
                    repeatTask = null;
                }
                break;

            default:
                return false;
        }
        return false;
    }
}
