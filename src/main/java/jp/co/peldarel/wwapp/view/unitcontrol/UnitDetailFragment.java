package jp.co.peldarel.wwapp.view.unitcontrol;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ao.peldarel.remoapp.MainActivity;
import ao.peldarel.remoapp.R;

import java.util.ArrayList;
import java.util.HashMap;

import jp.co.peldarel.dknetlib.a.a.state.AirConditionerState;
import jp.co.peldarel.dknetlib.a.a.state.DeviceCapability;
import jp.co.peldarel.dknetlib.a.a.state.FanSpeed;
import jp.co.peldarel.dknetlib.a.a.state.OperationMode;
import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.ValueRange;
import jp.co.peldarel.dknetlib.info.impl.MessageType;
import jp.co.peldarel.dknetlib.info.impl.TemperatureCodec;
import jp.co.peldarel.wwapp.view.climate.ClimatePanel;
import jp.co.peldarel.wwapp.view.climate.UnitState;
import jp.co.peldarel.wwapp.view.common.DialogManager;
import jp.co.peldarel.wwapp.view.lock.DeviceInfoFragment;

/**
 * The unit control screen; its fields are in UnitControlFragment. It shows one unit, keeps it in
 * step through ControlStatusUpdater and PollingTimers, builds the bottom menu whose buttons open
 * the pickers, and sends what the dial, the buttons and the pickers choose as one control set.
 */
public class UnitDetailFragment extends UnitControlFragment
        implements View.OnClickListener, SeekArc.OnSeekArcChangeListener {
    /**
     * The unit's basic info as the registry holds it; the registry updates this same map, so
     * "err" and "en_hol" are current when the basic info reply is handled.
     */
    HashMap<String, String> controlParams;
    /** The unit's own code of each library mode (OperationMode 0-4); the others keep theirs under "h". */
    private static final String[] UNIT_MODE_CODES = {"1", "3", "4", "6", "2"};
    /** Humidity setting ("shum") per operation mode. */
    HashMap<String, String> humidityValues = new HashMap<>();
    /** Humidity of the current mode: "Off", "Auto_Low", "Auto", "Auto_High", "Continuous" or a percent. */
    String humidityValue = "";
    TextView altLabel;
    TextView timeLabel;
    ImageView extraIcon;
    TextView roomTempText;

    public final void bindUnit(DeviceNode node, ClimatePanel panel) {
        unit = node;
        climatePanel = panel;
    }

    final void setCallback(PollingTimers timers) {
        pollingTimers = timers;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (MainActivity) getActivity();
        resources = activity.getResources();
        density = resources.getDisplayMetrics().density;
        rootView = inflater.inflate(R.layout.fragment_unit_control, container, false);
        region = unit.config.deviceInfo;
        unitInfo2 = (DeviceCapability) DeviceSession.getEventBus().load(unit.endpoints.get(0));
        unitName = ControlUtils.getDisplayName(unit);
        controlInfo = DeviceSession.getListenerRegistry().findListener(unit, MessageType.DKControlInfo).getValues();
        controlParams = DeviceSession.getListenerRegistry().findListener(unit, MessageType.DKBasicInfo).getValues();

        progressBar = (ProgressBar) rootView.findViewById(R.id.unit_progress);
        unitNameText = (TextView) rootView.findViewById(R.id.unit_name_text);
        outdoorTempText = (TextView) rootView.findViewById(R.id.outdoor_temp_text);
        roomTempText = (TextView) rootView.findViewById(R.id.room_temp_text);
        humidityText = (TextView) rootView.findViewById(R.id.humidity_text);
        temperatureText = (TextView) rootView.findViewById(R.id.temperature_text);
        modeText = (TextView) rootView.findViewById(R.id.mode_label);
        altLabel = (TextView) rootView.findViewById(R.id.alt_label);
        timeLabel = (TextView) rootView.findViewById(R.id.time_label);
        seekArc = (SeekArc) rootView.findViewById(R.id.seek_arc);
        circleView = (RemoCircleView) rootView.findViewById(R.id.circle_view);
        modeIcon = (ImageView) rootView.findViewById(R.id.mode_icon);
        tempDownIcon = (ImageView) rootView.findViewById(R.id.left_icon);
        tempUpIcon = (ImageView) rootView.findViewById(R.id.right_icon);
        extraIcon = (ImageView) rootView.findViewById(R.id.extra_icon);
        tempUpButton = (ImageButton) rootView.findViewById(R.id.temp_up_button);
        tempDownButton = (ImageButton) rootView.findViewById(R.id.temp_down_button);
        powerButton = (ImageButton) rootView.findViewById(R.id.power_button);
        settingsButton = (ImageButton) rootView.findViewById(R.id.settings_button);
        modeButton = (ImageButton) rootView.findViewById(R.id.mode_button);

        unitNameText.setText(unitName);
        altLabel.setText(R.string.common_off);
        seekArc.setOnSeekArcChangeListener(this);
        tempUpButton.setOnClickListener(this);
        tempDownButton.setOnClickListener(this);
        powerButton.setOnClickListener(this);
        settingsButton.setOnClickListener(this);
        modeButton.setOnClickListener(this);

        // The mode is read before the holder, which keeps the mode it is built with.
        mode = String.valueOf(((AirConditionerState) DeviceSession.getListenerRegistry().findListener(unit, MessageType.DKControlInfo)).status.mode);
        scheduleSelector = new ScheduleSelector(this);
        controlStatusUpdater = new ControlStatusUpdater(this);
        SettingsSender.updater = controlStatusUpdater;
        unitViewHolder = new UnitViewHolder(this);
        unitStatusPanel = new UnitStatusPanel(this);

        loadAll();
        onLoadFinished();
        activity.setTitleAndNavMode(unitName, 2);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        pollingTimers.startPolling(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        pollingTimers.cancelPolling();
        controlStatusUpdater.stopped = true;
    }

    /**
     * Shows the unit's control values as the registry holds them.
     */
    final void loadAll() {
        AirConditionerState state = (AirConditionerState) DeviceSession.getListenerRegistry().findListener(unit, MessageType.DKControlInfo);
        pendingControl = new HashMap<>(state.getValues());
        mode = String.valueOf(state.status.mode);
        power = state.status.power ? "1" : "0";
        setTemp = String.valueOf(state.status.setTemp);
        setHumidity = String.valueOf(state.status.humidity);
        fanRates.put(mode, String.valueOf(state.status.fanRate));
        fanDirections.put(mode, String.valueOf(state.status.airflowDirection));
        humidityValues.put(mode, setHumidity);
        FanSpeed humidity = FanSpeed.fromCode(state.status.humidity);
        humidityValue = humidity == FanSpeed.Absolute ? setHumidity : humidity.toString();

        // The range is in tenths of a degree; modes without a set temperature have none.
        ValueRange range = unitInfo2.getTempRange(OperationMode.fromCode(state.status.mode));
        if ((Integer) range.min > 0 && state.status.setTemp > 0) {
            seekArc.setRange(toShown((Integer) range.min), toShown((Integer) range.max));
            seekArc.setProgress(toShown(state.status.setTemp));
            temperatureText.setText(String.valueOf(toShown(state.status.setTemp)));
        } else {
            temperatureText.setText("--");
        }
        int label = resources.getIdentifier("text_mode_" + ControlUtils.toDisplayCode(mode).toLowerCase(), "string", activity.getPackageName());
        modeText.setText(label == 0 ? ControlUtils.toDisplayCode(mode) : activity.getString(label));
        ControlUtils.updateClockText(timeLabel);

        unitViewHolder.temperatureSetting = String.valueOf(state.status.setTemp / 10);
        unitViewHolder.applyTextColors();
        unitViewHolder.applyTempColor(mode, circleView);
        if (power.equals("1")) {
            unitViewHolder.showOperatingView();
        } else {
            unitViewHolder.showIdleView();
        }
        unitStatusPanel.setState(UnitState.resolveWithDemand(unit, unit.config.readOnly));
    }

    /**
     * Called at the end of each sync: the status and the bottom menu follow the new values and the
     * schedule entry just selected.
     */
    final void onLoadFinished() {
        unitStatusPanel.setState(UnitState.resolveWithDemand(unit, unit.config.readOnly));
        bottomMenuController = new BottomMenuController(this);
        bottomMenuController.loadSettings();
    }

    /**
     * Shows the sensor values read at the start of a sync: outdoor temperature and room humidity.
     */
    final void refreshStatus() {
        HashMap<String, String> sensor = DeviceSession.getListenerRegistry().findListener(unit, MessageType.DKSensorInfo).getValues();
        roomTemp = String.valueOf(sensor.get("htemp"));
        outdoorTemp = String.valueOf(sensor.get("otemp"));
        roomHumidity = String.valueOf(sensor.get("hhum"));
        outdoorTempText.setText(toShown(outdoorTemp));
        roomTempText.setText(toShown(roomTemp));
        humidityText.setText(roomHumidity.matches("\\d+") ? roomHumidity + "%" : "--");
    }

    final void showUnitLockedDialog() {
        DialogManager.getInstance().showChoiceDialog(2);
    }

    final void showNetworkErrorDialog() {
        if (unit.config.readOnly) {
            DialogManager.getInstance().showRetryDialog(2);
        } else {
            DialogManager.getInstance().showNavigationDialog(2);
        }
    }

    final void handleError() {
        DialogManager.getInstance().showStepDialog(0);
    }

    /**
     * Sends the unit's whole control set, with the current mode's humidity and the given values
     * over it; params may be null. The set is the last one sent until the unit's answer is loaded,
     * so a change made before that keeps the one made just before it.
     */
    final void commitSettings(HashMap<String, String> params) {
        HashMap<String, String> control = new HashMap<>(pendingControl);
        if (humidityValues.get(mode) != null) {
            control.put("shum", humidityValues.get(mode));
        }
        if (params != null) {
            control.putAll(params);
        }
        // A copy: the library turns the sent map into the unit's form.
        pendingControl = new HashMap<>(control);
        pollingTimers.sendControl(control);
    }

    /**
     * A temperature in tenths of a degree Celsius as the screen shows it: whole degrees Celsius,
     * or Fahrenheit when the app is set to it.
     */
    private static int toShown(int tenths) {
        return MainActivity.getNetController().isFahrenheit() ? TemperatureCodec.celsiusToFahrenheit(tenths / 10.0) : tenths / 10;
    }

    /** A sensor temperature in tenths of a degree Celsius, as shown; "--" when it is not a number. */
    private static String toShown(String tenths) {
        try {
            int value = Integer.parseInt(tenths);
            return MainActivity.getNetController().isFahrenheit() ? String.valueOf(TemperatureCodec.celsiusToFahrenheit(value / 10.0)) : String.valueOf(value / 10.0);
        } catch (NumberFormatException e) {
            return "--";
        }
    }

    /** Sends the set temperature shown on the dial, in the app's unit. */
    private void sendTemperature(int value) {
        int tenths = MainActivity.getNetController().isFahrenheit() ? (int) (TemperatureCodec.fahrenheitToCelsius(value) * 10) : value * 10;
        temperatureText.setText(String.valueOf(value));
        unitViewHolder.temperatureSetting = String.valueOf(tenths / 10);
        unitViewHolder.applyTempColor(mode, circleView);
        HashMap<String, String> params = new HashMap<>();
        params.put("stemp", String.valueOf(tenths));
        commitSettings(params);
    }

    @Override
    public void onClick(View view) {
        if (view == settingsButton) {
            // The unit's device-info menu.
            DeviceInfoFragment deviceInfo = new DeviceInfoFragment();
            deviceInfo.device = unit;
            activity.showFragmentWithBack(deviceInfo, true);
        } else if (view == powerButton) {
            HashMap<String, String> params = new HashMap<>();
            params.put("pow", "1".equals(pendingControl.get("pow")) ? "0" : "1");
            commitSettings(params);
        } else if (view == modeButton) {
            // The next of the modes the unit offers; after the last, the first again. It takes the
            // temperature and humidity that the unit keeps for it (dt<n>, dh<n>, n the unit's own code).
            ArrayList modes = unitInfo2.getSupportedModes().items;
            int next = (Integer) modes.get((modes.indexOf(Integer.valueOf(pendingControl.get("mode"))) + 1) % modes.size());
            HashMap<String, String> params = new HashMap<>();
            params.put("mode", String.valueOf(next));
            String unitMode = next < UNIT_MODE_CODES.length ? UNIT_MODE_CODES[next] : "h";
            for (String[] kept : new String[][]{{"dt", "stemp"}, {"dh", "shum"}}) {
                if (pendingControl.get(kept[0] + unitMode) != null) {
                    params.put(kept[1], pendingControl.get(kept[0] + unitMode));
                }
            }
            commitSettings(params);
        } else {
            int value = seekArc.getProgress() + (view == tempUpButton ? 1 : -1);
            if (value >= seekArc.getMin() && value <= seekArc.getMax()) {
                seekArc.setProgress(value);
                sendTemperature(value);
            }
        }
    }

    @Override
    public void onStartTrackingTouch() {
    }

    @Override
    public void onProgressChanged(int value) {
        temperatureText.setText(String.valueOf(value));
    }

    @Override
    public void onStopTrackingTouch() {
        sendTemperature(seekArc.getProgress());
    }
}
