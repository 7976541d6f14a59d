/*
 * Shows a device's details on one screen, lets the user toggle the device's LED, and opens further
 * settings screens. onCreateView fills its text views from device.config and from listener values
 * stored in the ListenerRegistry, and hides rows by module type and by the demo and read-only
 * flags. It may also send a background DATE_TIME request. The LED switch sends an LED request and
 * then, on MainActivity.uiHandler, either stores the new state in config.connected or shows a
 * dialog chosen by the result code. Each row tap opens another fragment and hands it this same
 * device.
 */
package jp.co.peldarel.wwapp.view.lock;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import ao.peldarel.remoapp.MainActivity;
import ao.peldarel.remoapp.R;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.convert.DeviceConnection;
import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.dknetlib.convert.ModeHolder;
import jp.co.peldarel.dknetlib.convert.WirelessType;
import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.ListenerRegistry;
import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.info.ResponseCallback;
import jp.co.peldarel.dknetlib.info.ResponseEnvelope;
import jp.co.peldarel.dknetlib.info.impl.BaseResult;
import jp.co.peldarel.dknetlib.info.impl.Envelope;
import jp.co.peldarel.dknetlib.info.impl.Message2;
import jp.co.peldarel.dknetlib.info.impl.MessageType;
import jp.co.peldarel.dknetlib.info.impl.RequestMode;
import jp.co.peldarel.dknetlib.info.impl.ResultCode;
import jp.co.peldarel.wwapp.helper.StateChecker;
import jp.co.peldarel.wwapp.view.common.DialogManager;
import jp.co.peldarel.wwapp.view.setup2.WifiSettingFragment;
import jp.co.peldarel.wwapp.view.setup2.WifiSettingFragment2;
import jp.co.peldarel.wwapp.view.unitcontrol.ControlUtils;

public final class DeviceInfoFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * The device to which this fragment is applied.
     */
    public DeviceNode device;

    private MainActivity mainActivity;
    private ListenerRegistry manager;
    private TextView nameText;
    private TextView modelText;
    private TextView wifiText;
    private TextView certText;
    private TextView macText;
    private TextView versionText;
    private TextView statusText;
    private SwitchCompat ledSwitch;
    private LinearLayout timerRow;
    private LinearLayout infoRow;
    private LinearLayout deviceRow;
    private LinearLayout nameRow;
    private LinearLayout accountRow;
    private LinearLayout wifiRow;
    private LinearLayout dateRow;
    private LinearLayout clockRow;
    /**
     * Copied from config.sending in onCreateView and used only to pick the certificate text.
     */
    private boolean trusted = false;
    /**
     * Sends the new LED state as a single "led" param, "1" when checked and "0" otherwise, and
     * lists the same key in the mode holder's values. config.connected changes only when the
     * device answers OK.
     */
    @Override
    public final void onCheckedChanged(
            CompoundButton buttonView, final boolean isChecked) {
        ModeHolder modeHolder = new ModeHolder();
        Message2 message = new Message2();
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("led", isChecked?"1":"0");
        modeHolder.addValue("led");
        message.setParams(map);
        modeHolder.result = message;
        modeHolder.id = RequestMode.LED;
        modeHolder.callback = new ResponseCallback() {
            // Forwarding to onFailure lets one handler serve both outcomes, so the result code
            // alone decides what happens.
            @Override
            public void onSuccess(RequestInfo requestInfo, ResponseEnvelope actionInfo) {
                onFailure(requestInfo, actionInfo);
            }
            @Override
            public void onFailure(final RequestInfo requestInfo, final ResponseEnvelope actionInfo) {
                // The status is read before posting, and every branch below runs on
                // MainActivity.uiHandler because it touches dialogs and UI state.
                final ResultCode extract = actionInfo.getStatus();
                MainActivity.uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        if (extract == ResultCode.OK) {
                            device.config.connected = isChecked;
                            return;
                        }
                        // For UNKNOWN, a writable device gets the navigation dialog and a
                        // read-only device gets the retry dialog.
                        if (extract == ResultCode.UNKNOWN) {
                            if (!device.config.readOnly) {
                                DialogManager.getInstance().showNavigationDialog(2);
                                return;
                            }
                            DialogManager.getInstance().showRetryDialog(2);
                            return;
                        }
                        if (extract == ResultCode.LPW_NG) {
                            DialogManager.getInstance().showChoiceDialog(2);
                            return;
                        }
                        boolean result = extract == ResultCode.AUTH_NG;
                        if (result) {
                            // For AUTH_NG, a request flagged by StateChecker gets the restart
                            // dialog and any other request gets the back-stack dialog.
                            if (StateChecker.isFlagged(requestInfo)) {
                                DialogManager.getInstance().showRestartDialog(2);
                                return;
                            }
                            DialogManager.getInstance().showBackStackDialog();
                            return;
                        }
                        if (extract == ResultCode.TRUST_NG) {
                            DialogManager.getInstance().showLogoutDialog(2);
                            return;
                        }
                        if (extract == ResultCode.EXPIRE || extract == ResultCode.ACCOUNT_NG) {
                            DialogManager.getInstance().showDeferredDialog();
                            return;
                        }
                        // Any status not matched above ends in the step dialog.
                        DialogManager.getInstance().showStepDialog(2);
                    }
                });
            }
        };
        // The LED request goes through handleRequestRetry with the device as its target.
        DeviceSession.getTransport().handleRequestRetry(device, modeHolder);
    }

    @Override
    public final void onClick(View view) {
        // Each listed row pushes a fragment onto the back stack and hands it this device. Ids that
        // are not listed are ignored.
        switch (view.getId()) {
            default: {
                return;
            }
            case R.id.accountRow: {
                TimeZoneFragment timeZoneFragment = new TimeZoneFragment();
                timeZoneFragment.device = this.device;
                mainActivity.showFragmentWithBack(timeZoneFragment, true);
                return;
            }
            case R.id.nameRow: {
                LockFragment fragment = new LockFragment();
                fragment.device = this.device;
                mainActivity.showFragmentWithBack(fragment, true);
                return;
            }
            case R.id.wifiRow: {
                // The Wi-Fi screen depends on the module type. MarvellWireless uses
                // WifiSettingFragment.newInstance, and every other type gets WifiSettingFragment2
                // with the device set on its unit field.
                switch (this.device.config.moduleType) {
                    case MarvellWireless: {
                        Fragment wifiSettingFragment = WifiSettingFragment.newInstance(device, true);
                        mainActivity.showFragmentWithBack(wifiSettingFragment, true);
                        return;
                    }
                    default: {
                        WifiSettingFragment2 fragment = new WifiSettingFragment2();
                        fragment.unit = this.device;
                        mainActivity.showFragmentWithBack(fragment, true);
                        return;
                    }
                }
            }
            case R.id.clockRow: {
                OutOfHomeFragment outOfHomeFragment = new OutOfHomeFragment();
                // OutOfHomeFragment receives the device through its settingsRequest field.
                outOfHomeFragment.settingsRequest = this.device;
                mainActivity.showFragmentWithBack(outOfHomeFragment, true);
                return;
            }
            case R.id.resetRow: {
                ResetTypeFragment fragment = new ResetTypeFragment();
                fragment.device = this.device;
                mainActivity.showFragmentWithBack(fragment, true);
                return;
            }
        }
        
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // The view is not attached to the container here; the returned view is placed by the
        // fragment framework.
        View viewGroupView = layoutInflater.inflate(R.layout.fragment_lock_info, viewGroup, false);
        mainActivity = (MainActivity)getActivity();
        manager = DeviceSession.getListenerRegistry();
        nameText = (TextView)viewGroupView.findViewById(R.id.deviceName);
        
        nameText.setText(ControlUtils.getDisplayName(device));
        statusText = (TextView)viewGroupView.findViewById(R.id.connectivityStatus);
        // Module types not listed leave the status text as the layout defines it.
        switch (this.device.config.moduleType) {
            default: {
                break;
            }
            case GainSpan:
            case STMicroWirelss:
                statusText.setText(getString(R.string.connected_lan));
                break;
            case STMicroWired:
                statusText.setText(getString(R.string.connected_usb));
                break;
        }
        nameRow = (LinearLayout)viewGroupView.findViewById(R.id.nameRow);
        nameRow.setOnClickListener(this);
        ledSwitch = (SwitchCompat)viewGroupView.findViewById(R.id.ledSwitch);

        // The switch state is set before the listener is attached, so showing the stored value
        // does not send an LED request.
        if (this.device.config.connected) {
            ledSwitch.setChecked(true);
        } else {
            ledSwitch.setChecked(false);
        }
        ledSwitch.setOnCheckedChangeListener(this);
        timerRow = (LinearLayout)viewGroupView.findViewById(R.id.timerRow);
        // infoRow holds the clockRow view, which opens OutOfHomeFragment.
        infoRow = (LinearLayout)viewGroupView.findViewById(R.id.clockRow);
        infoRow.setOnClickListener(this);
        deviceRow = (LinearLayout)viewGroupView.findViewById(R.id.wifiRow);
        deviceRow.setOnClickListener(this);
        DeviceConnection connection = this.device.config;
        // deviceRow (the wifiRow view) stays visible only when the module is STMicroWired or when
        // isLocalDevice() is true. It is hidden in every other case, including a null config.
        boolean show = true;
        if (connection != null) {
            if (this.device.config.moduleType == WirelessType.STMicroWired) {
                show = false;
            }
            else {
                show = !this.device.config.isLocalDevice();
            }
        }
        if (show) {
            deviceRow.setVisibility(View.GONE);
        }
        accountRow = (LinearLayout)viewGroupView.findViewById(R.id.accountRow);
        accountRow.setOnClickListener(this);
        wifiRow = (LinearLayout)viewGroupView.findViewById(R.id.resetRow);
        // The reset row is visible and clickable only in demo mode.
        if (this.device.config.demoMode) {
            wifiRow.setOnClickListener(this);
        } else {
            wifiRow.setVisibility(View.GONE);
        }
        modelText = (TextView)viewGroupView.findViewById(R.id.deviceModel);
        
        // The model text is the "model" value of the listener stored for DKModelInfo.
        modelText.setText((String) manager.findListener(device, MessageType.DKModelInfo).getValues().get("model"));
        versionText = (TextView)viewGroupView.findViewById(R.id.version);
        versionText.setText(this.device.config.settings.toVersionString());
        dateRow = (LinearLayout)viewGroupView.findViewById(R.id.wifiDateRow);
        wifiText = (TextView)viewGroupView.findViewById(R.id.wifiSSID);
        // If address is null, the catch leaves the SSID text empty.
        try {
            wifiText.setText(device.config.address.name);
        } catch(NullPointerException e) {
            wifiText.setText("");
        }
        clockRow = (LinearLayout)viewGroupView.findViewById(R.id.macRow);
        macText = (TextView)viewGroupView.findViewById(R.id.macAddress);

        try {
            // The loop walks backward from the last pair boundary, so each insert leaves the
            // earlier positions unshifted. For example, "AABBCCDDEEFF" (12 chars) gets ':' at 10,
            // 8, 6, 4 and 2, giving "AA:BB:CC:DD:EE:FF". A missing listener or mac value raises
            // NullPointerException, and the MAC text is left empty.
            StringBuilder stringBuilder = new StringBuilder((String) manager.findListener(device, MessageType.DKBasicInfo).getValues().get("mac"));
            // Insert ':' between each pair of hex digits
            for (int i = stringBuilder.length() / 2 - 1; i > 0; i--) {
                stringBuilder.insert(i * 2, ":");
            }
            macText.setText(stringBuilder.toString());

        } catch (NullPointerException e) {
            macText.setText("");
        }
        mainActivity.setTitleAndNavMode(getString(R.string.device_info), 2);
        certText = (TextView)viewGroupView.findViewById(R.id.cert);
        trusted = this.device.config.sending;
        if (trusted) {
            certText.setText(getString(R.string.device_info_cert_ok));
        } else {
            certText.setText(getString(R.string.device_info_cert_ng));

        }
        // Read-only devices lose the timer, name, account, Wi-Fi date and MAC rows.
        if (device.config.readOnly) {
            timerRow.setVisibility(View.GONE);
            nameRow.setVisibility(View.GONE);
            accountRow.setVisibility(View.GONE);
            dateRow.setVisibility(View.GONE);
            clockRow.setVisibility(View.GONE);
        }
        BaseResult target = device;
        // target is the device itself, so the cast succeeds. The DATE_TIME request is sent only
        // when the device is not valid and config.receiving is false.
        if (!(target.isValid()) &&
                target instanceof DeviceNode && !(((DeviceNode) target).config.receiving)) {
            Envelope envelope = new ModeHolder();
            envelope.id = RequestMode.DATE_TIME;
            envelope.callback = new ResponseCallback() {
                @Override
                public final void onFailure(RequestInfo requestInfo, ResponseEnvelope actionInfo) {
                }

                @Override
                public final void onSuccess(RequestInfo requestInfo, ResponseEnvelope actionInfo) {
                    // Only EXPIRE and ACCOUNT_NG lead to a dialog; other statuses produce no
                    // visible effect.
                    if (actionInfo.getStatus() == ResultCode.EXPIRE ||
                            actionInfo.getStatus() == ResultCode.ACCOUNT_NG) {
                        DialogManager.getInstance().showDeferredDialog();
                    }
                    String.valueOf(requestInfo.getHeaders());
                    String.valueOf(actionInfo.getStatus());
                    actionInfo.getResult().getValues();
                }
            };
            Message2 message = new Message2();
            message.setType(MessageType.DKDateTimeInfo);
            envelope.result = message;
            // This request uses handleRequest, whereas the LED request uses handleRequestRetry.
            DeviceSession.getTransport().handleRequest(target, envelope);
        }                        
        return viewGroupView;
    }

}
