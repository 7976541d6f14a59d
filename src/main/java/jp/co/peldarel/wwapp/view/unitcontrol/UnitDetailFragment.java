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

import java.util.HashMap;

import jp.co.peldarel.dknetlib.a.a.state.AirConditionerState;
import jp.co.peldarel.dknetlib.a.a.state.DeviceCapability;
import jp.co.peldarel.dknetlib.a.a.state.FanSpeed;
import jp.co.peldarel.dknetlib.a.a.state.OperationMode;
import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.ValueRange;
import jp.co.peldarel.dknetlib.info.impl.MessageType;
import jp.co.peldarel.wwapp.view.climate.ClimatePanel;
import jp.co.peldarel.wwapp.view.climate.UnitState;
import jp.co.peldarel.wwapp.view.common.DialogManager;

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
    /** Humidity setting ("shum") per operation mode. */
    HashMap<String, String> humidityValues = new HashMap<>();
    /** Humidity of the current mode: "Off", "Auto_Low", "Auto", "Auto_High", "Continuous" or a percent. */
    String humidityValue = "";
    TextView altLabel;
    TextView timeLabel;
    ImageView extraIcon;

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

        unitNameText.setText(unitName);
        altLabel.setText(R.string.common_off);
        seekArc.setOnSeekArcChangeListener(this);
        tempUpButton.setOnClickListener(this);
        tempDownButton.setOnClickListener(this);
        powerButton.setOnClickListener(this);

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
            seekArc.setRange((Integer) range.max / 10, (Integer) range.min / 10);
            seekArc.setProgress(state.status.setTemp / 10);
            temperatureText.setText(String.valueOf(state.status.setTemp / 10));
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
        try {
            outdoorTempText.setText(String.valueOf(Integer.parseInt(outdoorTemp) / 10.0));
        } catch (NumberFormatException e) {
            outdoorTempText.setText("--");
        }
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
     * over it; params may be null.
     */
    final void commitSettings(HashMap<String, String> params) {
        HashMap<String, String> control = new HashMap<>(DeviceSession.getListenerRegistry().findListener(unit, MessageType.DKControlInfo).getValues());
        if (humidityValues.get(mode) != null) {
            control.put("shum", humidityValues.get(mode));
        }
        if (params != null) {
            control.putAll(params);
        }
        pollingTimers.sendControl(control);
    }

    private void sendTemperature(int value) {
        temperatureText.setText(String.valueOf(value));
        unitViewHolder.temperatureSetting = String.valueOf(value);
        unitViewHolder.applyTempColor(mode, circleView);
        HashMap<String, String> params = new HashMap<>();
        params.put("stemp", String.valueOf(value * 10));
        commitSettings(params);
    }

    @Override
    public void onClick(View view) {
        if (view == powerButton) {
            HashMap<String, String> params = new HashMap<>();
            params.put("pow", power.equals("1") ? "0" : "1");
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
