/*
 * Collects the Wi-Fi password for a chosen SSID and sends the network settings to the device. The
 * caller assigns device, ssid, securityFlag, mac and settings before the view is created.
 * onCreateView hides the password box for open networks and links the IP row to an
 * IpSettingsFragment that shares settings. Save is allowed when mac is non-empty and the network
 * is not secured with an empty password. Saving applies ssid, key and security to settings, sends
 * a NETWORK_SETTING request and shows a ConfirmFragment.
 */
package jp.co.peldarel.wwapp.view.setup2;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import ao.peldarel.remoapp.MainActivity;
import ao.peldarel.remoapp.R;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.info.ResponseCallback;
import jp.co.peldarel.dknetlib.info.ResponseEnvelope;
import jp.co.peldarel.dknetlib.info.impl.MessageType;
import jp.co.peldarel.dknetlib.convert.ModeHolder;
import jp.co.peldarel.dknetlib.info.impl.RequestMode;
import jp.co.peldarel.dknetlib.network.NetworkInfo;
import jp.co.peldarel.wwapp.view.unitcontrol.ControlUtils;

public final class WifiPasswordFragment extends Fragment implements TextWatcher {
    DeviceNode device;
    private MainActivity activity;
    private EditText passwordField;
    String ssid;
    /**
     * "1" requires a non-empty password to save; "0" hides the password box.
     */
    String securityFlag;
    /**
     * An empty string keeps the save button disabled.
     */
    String mac;
    private ImageButton saveButton;
    /**
     * Shared with IpSettingsFragment; it holds the IP part and, on save, also the Wi-Fi part.
     */
    NetworkInfo settings;

    @Override
    public void afterTextChanged(Editable editable) {
        try {
            // Empty text disables save. Non-empty text enables it only when mac is non-empty;
            // otherwise the state is left unchanged.
            if (passwordField.getText().toString().length() == 0) {
                saveButton.setEnabled(false);
            } else if (!mac.equals("")) {
                saveButton.setEnabled(true);
            }
        }catch(NullPointerException e){
            // オプションメニュー生成前にテキストが変更されると saveButton が null になる
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.wizard_option_menu, menu);

        saveButton = (ImageButton) menu.findItem(R.id.option_done).getActionView();
        saveButton.setImageResource(R.drawable.check_32);

        // Initial state: disabled with no MAC, or for a secured network with an empty field. With
        // securityFlag "0" and an empty field it is enabled.
        if (mac.equals("") || (securityFlag.equals("1") && passwordField.getText().toString().equals(""))) {
            saveButton.setEnabled(false);
        } else {
            saveButton.setEnabled(true);
        }

        saveButton.setBackgroundColor(Color.argb(0, 0, 0, 0));
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same condition is checked again at click time.
                if (!mac.equals("") && !(securityFlag.equals("1") && passwordField.getText().toString().equals(""))) {

                    ModeHolder mh = new ModeHolder();
                    mh.id = RequestMode.NETWORK_SETTING;
                    // Both callbacks are empty, so the response is not acted on here; the screen
                    // moves on right after sending.
                    mh.callback = new ResponseCallback() {
                        @Override
                        public void onSuccess(RequestInfo requestInfo, ResponseEnvelope responseEnvelope) {
                        }

                        @Override
                        public void onFailure(RequestInfo requestInfo, ResponseEnvelope responseEnvelope) {
                        }
                    };
                    // The security value comes from the device's current network info, not from
                    // securityFlag.
                    HashMap<String, String> rsMap = DeviceSession.getListenerRegistry().findListener(device, MessageType.DKNetNetworkInfo).getValues();

                    HashMap<String, String> rqMap = new HashMap<>();
                    rqMap.put("ssid", ssid);
                    rqMap.put("key", passwordField.getText().toString());
                    rqMap.put("security", rsMap.get("security"));
                    settings.applyWifi(rqMap);
                    // The request carries the whole settings object, including any IP values set
                    // on the IP screen.
                    mh.result = settings;

                    // Handed to the transport without waiting for a reply before the confirm
                    // screen is shown.
                    DeviceSession.getTransport().handleRequestRetry(device, mh);

                    ConfirmFragment connectingFragment = new ConfirmFragment();
                    connectingFragment.deviceInfo = device;

                    activity.showFragmentWithBack(connectingFragment, true);
                }
            }
        });
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_wifi_password, container, false);

        activity = (MainActivity) getActivity();

        passwordField = (EditText) layout.findViewById(R.id.edit_wifi_password);
        passwordField.addTextChangedListener(this);
        passwordField.requestFocus();

        if (securityFlag.equals("0")) {
            LinearLayout l = (LinearLayout) layout.findViewById(R.id.edit_wifi_password_box);
            l.setVisibility(View.GONE);
        }

        final FrameLayout a = (FrameLayout) layout.findViewById(R.id.ip_layer);
        // Highlights the IP row while it is pressed and clears it on up, on cancel or when the
        // touch lies outside the row.
        a.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!ControlUtils.isTouchInside(event, v)) {
                    a.setBackgroundColor(activity.getResources().getColor(R.color.transparent));
                }

                if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    a.setBackgroundColor(activity.getResources().getColor(R.color.transparent));
                }

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    a.setBackgroundColor(activity.getResources().getColor(R.color.custom_transparent));
                }

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    a.setBackgroundColor(activity.getResources().getColor(R.color.transparent));
                }

                // Returns false so the click listener still opens the IP screen.
                return false;
            }
        });

        // A new IP screen is built with each view and given this fragment and the shared settings,
        // so its confirm writes into the object sent on save.
        final IpSettingsFragment f = new IpSettingsFragment();
        f.device = device;
        f.passwordFragment = this;
        f.networkSettings = settings;
        a.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showFragmentWithBack(f, true);
            }
        });

        // The SSID is shown as the screen title.
        activity.setTitleAndNavMode(ssid, 2);
        setHasOptionsMenu(true);

        return layout;
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard, using the password field's window token, whenever the fragment
        // pauses.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(passwordField.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
