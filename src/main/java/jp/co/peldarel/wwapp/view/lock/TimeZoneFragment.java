/*
 * Shows a device's date, time zone and DST flag, lets the user change the DST flag, and opens the
 * zone picker. onCreateView loads the DKNetFluid listener data into timeInfo, and updateView
 * renders it with the zone name looked up in the shared TimeZoneTable. A DST toggle records the
 * new value and posts refreshRunnable through a static handler with a 500 ms delay. That runnable
 * sends a TIMEZONE request that resends the stored zone, and on OK it may reload date/time info
 * and redraw. The progress indicator is shown on each toggle and hidden when timeInfo is missing,
 * on an error code, or after the reload answers.
 */
package jp.co.peldarel.wwapp.view.lock;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.SwitchCompat;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import ao.peldarel.remoapp.MainActivity;
import ao.peldarel.remoapp.R;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.dknetlib.convert.ModeHolder;
import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.ListenerRegistry;
import jp.co.peldarel.dknetlib.info.RequestDispatcher;
import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.info.ResponseCallback;
import jp.co.peldarel.dknetlib.info.ResponseEnvelope;
import jp.co.peldarel.dknetlib.info.TimeZoneTable;
import jp.co.peldarel.dknetlib.info.impl.Envelope;
import jp.co.peldarel.dknetlib.info.impl.FluidMessage;
import jp.co.peldarel.dknetlib.info.impl.Message2;
import jp.co.peldarel.dknetlib.info.impl.MessageType;
import jp.co.peldarel.dknetlib.info.impl.RequestMode;
import jp.co.peldarel.dknetlib.info.impl.ResultCode;
import jp.co.peldarel.dknetlib.info.model.ZoneEntry;
import jp.co.peldarel.wwapp.view.common.DialogManager;
import jp.co.peldarel.wwapp.view.unitcontrol.ControlUtils;
import jp.co.peldarel.wwapp.view.zone.ZoneFragment;

public class TimeZoneFragment extends Fragment implements View.OnClickListener, View.OnTouchListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Static, so it is shared by all instances of this fragment. It runs only Runnables whose
     * message carries messageId in what.
     */
    private static Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message message) {
            if (message.what == TimeZoneFragment.messageId) {
                Runnable dispatcher = (Runnable)message.obj;
                dispatcher.run();
            }
        }
    };
    /**
     * Message code of the delayed DST request, derived from this class.
     */
    private static final int messageId = TimeZoneFragment.class.hashCode();
    /**
     * Package-visible and set by the opener (DeviceInfoFragment) before onCreateView runs.
     */
    DeviceNode device;
    MainActivity mainActivity;
    /**
     * Null when the registry has no DKNetFluid entry for the device. Both updateView and
     * refreshRunnable check for that case.
     */
    FluidMessage timeInfo;
    RequestDispatcher requestSender;
    private TimeZoneTable zoneTable;
    TextView dateText;
    TextView timeText;
    boolean is24Hour;
    private LinearLayout timeZoneRow;
    private SwitchCompat dstSwitch;
    private ListenerRegistry dataSource;
    /**
     * Holds the latest switch value, which refreshRunnable reads when the delayed message fires.
     */
    private boolean dst;
    /**
     * Builds one TIMEZONE request carrying both "dst" and "zone", so the zone is always
     * resent unchanged. For example, a checked switch gives "dst"="1".
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public final void run() {
            // Without timeInfo there is no zone to resend, so progress is hidden and nothing is
            // sent.
            if (timeInfo == null) {
                mainActivity.setProgressVisible(false);
                return;
            }
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("dst", String.valueOf(dst ? 1 : 0));
            map.put("zone", String.valueOf(timeInfo.zone));
            DeviceNode deviceNode = TimeZoneFragment.this.device;
            Message2 message = new Message2();
            message.setType(MessageType.DKNetFluid);
            message.setParams(map);
            Envelope envelope = new ModeHolder();
            envelope.result = message;
            envelope.id = RequestMode.TIMEZONE;
            envelope.callback = new ResponseCallback() {
                // Every outcome of the TIMEZONE request is handled here; onSuccess is left empty.
                @Override
                public final void onFailure(RequestInfo requestInfo, ResponseEnvelope actionInfo) {
                    final ResultCode extract = actionInfo.getStatus();
                    MainActivity.uiHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            // On OK, progress stays on. A DATE_TIME reload is sent only when
                            // device.isValid() is false, and its callback then hides progress
                            // after redrawing or showing a dialog.
                            if (extract == ResultCode.OK) {
                                // Reload the date/time info once the setting was accepted
                                if (!device.isValid()) {
                                    Envelope envelope = new ModeHolder();
                                    envelope.id = RequestMode.DATE_TIME;
                                    envelope.callback = new ResponseCallback() {
                                        @Override
                                        public final void onFailure(RequestInfo requestInfo, ResponseEnvelope actionInfo) {
                                        }

                                        @Override
                                        public final void onSuccess(RequestInfo requestInfo, ResponseEnvelope actionInfo) {
                                            ResultCode code = actionInfo.getStatus();
                                            String.valueOf(requestInfo.getHeaders());
                                            String.valueOf(actionInfo.getStatus());
                                            actionInfo.getResult().getValues();
                                            Handler handler;
                                            Runnable runnable;
                                            // AUTH_NG and TRUST_NG show the same dialogs as the
                                            // outer handler. Any other code, OK included, redraws
                                            // with updateView.
                                            if (code == ResultCode.AUTH_NG) {
                                                handler = MainActivity.uiHandler;
                                                runnable = new Runnable() {
                                                    @Override
                                                    public final void run() {
                                                        TimeZoneFragment.this.mainActivity.setProgressVisible(false);
                                                        DialogManager.getInstance().showBackStackDialog();
                                                    }
                                                };
                                            } else if (code == ResultCode.TRUST_NG) {
                                                handler = MainActivity.uiHandler;
                                                runnable = new Runnable() {
                                                    @Override
                                                    public final void run() {
                                                        TimeZoneFragment.this.mainActivity.setProgressVisible(false);
                                                        DialogManager.getInstance().showLogoutDialog(2);
                                                    }
                                                };
                                            } else {
                                                handler = MainActivity.uiHandler;
                                                runnable = new Runnable() {
                                                    @Override
                                                    public final void run() {
                                                        TimeZoneFragment.this.updateView();
                                                        TimeZoneFragment.this.mainActivity.setProgressVisible(false);
                                                    }
                                                };
                                            }
                                            handler.post(runnable);
                                        }
                                    };
                                    Message2 message = new Message2();
                                    message.setType(MessageType.DKDateTimeInfo);
                                    envelope.result = message;
                                    // Sent through requestSender, the transport fetched in
                                    // onCreateView.
                                    requestSender.handleRequest(device, envelope);
                                }
                                return;
                            }
                            // Every non-OK code hides progress before a dialog is chosen.
                            TimeZoneFragment.this.mainActivity.setProgressVisible(false);
                            if (extract == ResultCode.UNKNOWN) {
                                DialogManager.getInstance().showNavigationDialog(2);
                                return;
                            } else if (extract == ResultCode.LPW_NG) {
                                DialogManager.getInstance().showChoiceDialog(2);
                                return;
                            } else if (extract == ResultCode.AUTH_NG) {
                                DialogManager.getInstance().showBackStackDialog();
                                return;
                            } else if (extract == ResultCode.TRUST_NG) {
                                DialogManager.getInstance().showLogoutDialog(2);
                                return;
                            } else {
                                DialogManager.getInstance().showStepDialog(2);
                                return;
                            }
                        }
                    });
                }

                @Override
                public final void onSuccess(RequestInfo requestInfo, ResponseEnvelope actionInfo) {
                }
            };
            DeviceSession.getTransport().handleRequestRetry(deviceNode, envelope);
        }
    };
    final void updateView() {
        is24Hour = DateFormat.is24HourFormat(mainActivity);
        // The default entry comes from the zone count for the controller's region. It is replaced
        // only when timeInfo has a zone other than -1 that indexOfOffset finds. The matched index
        // is shifted by one when the entry is fetched, so index 3 reads entry 4.
        ZoneEntry entry = this.zoneTable
                .getEntry(TimeZoneTable.getZoneCount(MainActivity.getNetController().region));
        if (this.timeInfo != null && this.timeInfo.zone != -1) {
            int zoneIndex = zoneTable.indexOfOffset(timeInfo.zone);
            if (zoneIndex != -1)
                entry = zoneTable.getEntry(zoneIndex + 1);
        }
        // timeText shows the zone name, not a time of day.
        timeText.setText(entry.name);
        // current is expected as "<date> H:M:S", and each time field is padded to two digits,
        // so "<date> 9:3:7" becomes "<date> 09:03:07". Any parse failure, null included, leaves
        // dateText as it was.
        try {
            String[] arr = timeInfo.current.split(" ");
            String strDate = arr[0];
            String strTime = arr[1];
            String hour = strTime.split(":")[0];
            String minutes = strTime.split(":")[1];
            String seconds = strTime.split(":")[2];
            dateText.setText(String.format("%s %02d:%02d:%02d", strDate,
                    Integer.parseInt(hour), Integer.parseInt(minutes), Integer.parseInt(seconds)));
        } catch (Exception exception) {
        }
        // The switch listener is detached while the stored state is shown, so only a user toggle
        // schedules a send. Without timeInfo the switch is left as it is.
        dstSwitch.setOnCheckedChangeListener(null);
        if (this.timeInfo != null && this.timeInfo.dst) {
            dstSwitch.setChecked(true);
        } else if (this.timeInfo != null) {
            dstSwitch.setChecked(false);
        }
        dstSwitch.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Progress is shown at once and stays up until refreshRunnable or its callbacks hide it.
        mainActivity.setProgressVisible(true);
        dst = isChecked;
        Runnable runnable = refreshRunnable;
        // Only the last toggle within 500 ms is sent
        handler.removeMessages(messageId);
        // The message carries refreshRunnable in obj, and the static handler runs it when the
        // message is delivered.
        Message message = Message.obtain();
        message.obj = runnable;
        message.what = messageId;
        // Toggles at 0 ms and 300 ms leave one message due at 800 ms, and it sends the value set
        // at 300 ms.
        handler.sendMessageDelayed(message, 500L);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // ZoneFragment receives both the device and the current timeInfo, which may be null.
            case R.id.timeZoneRow: {
                ZoneFragment zoneFragment = new ZoneFragment();
                DeviceNode deviceNode = this.device;
                FluidMessage timeInfo = this.timeInfo;
                zoneFragment.connection = deviceNode;
                zoneFragment.settings = timeInfo;
                mainActivity.showFragmentWithBack(zoneFragment, true);
                return;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainActivity = (MainActivity)getActivity();
        is24Hour = DateFormat.is24HourFormat(mainActivity);
        dataSource = DeviceSession.getListenerRegistry();
        requestSender = DeviceSession.getTransport();
        // The zone table comes from the net controller, and updateView relies on it being present.
        zoneTable = MainActivity.getNetController().timeZones;
        try {
            // If no listener is found, timeInfo stays null and the NullPointerException is
            // swallowed.
            timeInfo = (FluidMessage)dataSource.findListener(device, MessageType.DKNetFluid);
        } catch (NullPointerException exception) {
        }
        View view = inflater.inflate(R.layout.fragment_lock_timezone, container, false);
        dateText = (TextView)view.findViewById(R.id.timezoneDate);
        timeZoneRow = (LinearLayout)view.findViewById(R.id.timeZoneRow);
        // The row has both a touch listener and a click listener; onTouch only recolours the row,
        // so the click still opens ZoneFragment.
        timeZoneRow.setOnTouchListener(this);
        timeZoneRow.setOnClickListener(this);
        timeText = (TextView)view.findViewById(R.id.timezoneTime);
        dstSwitch = (SwitchCompat)view.findViewById(R.id.dstSwitch);
        // Attached before updateView, which detaches and reattaches it around its own setChecked
        // calls.
        dstSwitch.setOnCheckedChangeListener(this);
        updateView();
        mainActivity.setTitleAndNavMode(getString(R.string.title_setting_function), 2);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws on every resume, for example after returning from ZoneFragment. timeInfo itself
        // is not reloaded here.
        updateView();
    }

    /**
     * Highlights the row on ACTION_DOWN (0). It restores the normal colour on ACTION_MOVE (2) once
     * the touch leaves the row, and on ACTION_UP (1) or ACTION_CANCEL (3). Returning false leaves
     * the event to the click listener.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == 0)
            view.setBackgroundColor(mainActivity.getResources().getColor(R.color.navigation_highlight));
        if (event.getAction() == 2 && !ControlUtils.isTouchInside(event, view))
            view.setBackgroundColor(mainActivity.getResources().getColor(R.color.device_name_background));
        if (event.getAction() == 1 || event.getAction() == 3)
            view.setBackgroundColor(mainActivity.getResources().getColor(R.color.device_name_background));
        return false;
    }

}
