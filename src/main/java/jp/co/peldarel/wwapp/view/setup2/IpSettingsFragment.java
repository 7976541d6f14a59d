/*
 * Edits automatic or static IP settings during Wi-Fi setup. The caller assigns networkSettings,
 * passwordFragment and device before the view is created. onCreateView fills the switch and fields
 * from networkSettings' map. Each text edit, and the confirm button, rebuild a key map via
 * saveSettings and apply it to networkSettings. updateSaveButton then enables confirm when
 * automatic mode is on or the settings are valid. On a valid confirm, the settings' map is applied
 * to the password fragment's settings and the back stack is popped.
 */
package jp.co.peldarel.wwapp.view.setup2;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import ao.peldarel.remoapp.MainActivity;
import ao.peldarel.remoapp.R;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.dknetlib.network.NetworkInfo;

public final class IpSettingsFragment extends Fragment implements TextWatcher {
    private EditText ipAddress;
    private EditText gateway;
    private EditText netmask;
    private EditText dns1;
    private EditText dns2;
    private TextView ipLabel;
    private TextView gatewayLabel;
    private TextView netmaskLabel;
    private TextView dns1Label;
    private TextView dns2Label;
    private SwitchCompat autoIpSwitch;
    /**
     * Receives the settings on confirm; it is set by the WifiPasswordFragment that opens this
     * screen.
     */
    WifiPasswordFragment passwordFragment;
    private ImageButton confirmButton;
    /**
     * Read by onCreateView, so it must be assigned first; WifiPasswordFragment passes its own
     * settings here, so edits land in the object it later sends.
     */
    NetworkInfo networkSettings;
    DeviceNode device;

    /**
     * Builds the request map from the switch and fields and applies it to networkSettings. One
     * switch value drives both auto_ip and auto_dns. In automatic mode the five address keys are
     * written as empty strings rather than left out, so any earlier addresses are cleared.
     */
    private void saveSettings() {
        HashMap<String, String> rqMap = new HashMap<>();

        String val = autoIpSwitch.isChecked() ? "1" : "0";
        rqMap.put("auto_ip", val);
        rqMap.put("auto_dns", val);

        if (autoIpSwitch.isChecked()) {
            rqMap.put("ipaddr", "");
            rqMap.put("gateway", "");
            rqMap.put("netmask", "");
            rqMap.put("dns1", "");
            rqMap.put("dns2", "");
        } else {
            rqMap.put("ipaddr", ipAddress.getText().toString());
            rqMap.put("gateway", gateway.getText().toString());
            rqMap.put("netmask", netmask.getText().toString());
            rqMap.put("dns1", dns1.getText().toString());
            rqMap.put("dns2", dns2.getText().toString());
        }

        // Creates an instance only when none has been assigned.
        if (networkSettings == null) {
            networkSettings = new NetworkInfo();
        }
        networkSettings.applyIp(rqMap);
    }

    /**
     * The argument is the auto-IP switch state. True disables the five fields and colours them and
     * their labels as inactive; false enables them with the active colour. The confirm button is
     * refreshed at the end, because the switch changes its rule.
     */
    private void setFieldsEnabled(boolean isChecked) {
        int colorId;

        if (isChecked) {
            ipAddress.setEnabled(false);
            gateway.setEnabled(false);
            netmask.setEnabled(false);
            dns1.setEnabled(false);
            dns2.setEnabled(false);
            colorId = R.color.inactive;
        } else {
            ipAddress.setEnabled(true);
            gateway.setEnabled(true);
            netmask.setEnabled(true);
            dns1.setEnabled(true);
            dns2.setEnabled(true);
            colorId = R.color.active;
        }

        ipAddress.setTextColor(getResources().getColor(colorId));
        gateway.setTextColor(getResources().getColor(colorId));
        netmask.setTextColor(getResources().getColor(colorId));
        dns1.setTextColor(getResources().getColor(colorId));
        dns2.setTextColor(getResources().getColor(colorId));

        ipLabel.setTextColor(getResources().getColor(colorId));
        gatewayLabel.setTextColor(getResources().getColor(colorId));
        netmaskLabel.setTextColor(getResources().getColor(colorId));
        dns1Label.setTextColor(getResources().getColor(colorId));
        dns2Label.setTextColor(getResources().getColor(colorId));

        updateSaveButton();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.wizard_option_menu, menu);

        // The confirm button is the done item's action view. It exists only after the menu is
        // created, which is why updateSaveButton checks it for null.
        confirmButton = (ImageButton) menu.findItem(R.id.option_done).getActionView();
        confirmButton.setImageResource(R.drawable.check_32);
        // Fully transparent background.
        confirmButton.setBackgroundColor(Color.argb(0, 0, 0, 0));
        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Saved first so that the validity check below judges the current field contents.
                saveSettings();

                InputMethodManager imm = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(ipAddress.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }

                // Automatic mode skips validation. Invalid manual settings keep the screen open
                // and copy nothing.
                if (autoIpSwitch.isChecked() || networkSettings.isValid()) {
                    // Applies the map to the password fragment's settings, which its save button
                    // later sends as the request result.
                    passwordFragment.settings.applyIp(networkSettings.ipToMap());

                    // popBackStack が IllegalStateException を投げることがあるため、例外は握り潰す
                    if (getFragmentManager().getBackStackEntryCount() > 0) {
                        try {
                            getFragmentManager().popBackStack();
                        } catch (IllegalStateException e) {
                        }
                    }
                }
            }
        });
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_ip_settings, container, false);
        final MainActivity activity = (MainActivity) getActivity();

        autoIpSwitch = (SwitchCompat) layout.findViewById(R.id.auto_ip_switch);
        ipAddress = (EditText) layout.findViewById(R.id.ip_address);
        gateway = (EditText) layout.findViewById(R.id.et_gateway);
        netmask = (EditText) layout.findViewById(R.id.netmask);
        dns1 = (EditText) layout.findViewById(R.id.dns1);
        dns2 = (EditText) layout.findViewById(R.id.dns2);
        ipLabel = (TextView) layout.findViewById(R.id.ip_address_label);
        gatewayLabel = (TextView) layout.findViewById(R.id.gateway_label);
        netmaskLabel = (TextView) layout.findViewById(R.id.netmask_label);
        dns1Label = (TextView) layout.findViewById(R.id.dns1_label);
        dns2Label = (TextView) layout.findViewById(R.id.dns2_label);

        activity.setTitleAndNavMode(getString(R.string.setting_nw_title), 2);
        // Needed for onCreateOptionsMenu to run and add the confirm button.
        setHasOptionsMenu(true);

        // An auto_ip value of "1" turns the switch on and disables the fields. Otherwise the
        // fields are enabled and each address key present in the map is copied into its field.
        if (networkSettings.ipToMap().containsKey("auto_ip") && networkSettings.ipToMap().get("auto_ip").equals("1")) {
            autoIpSwitch.setChecked(true);
            // Called directly because the switch listener is attached only later, so the initial
            // setChecked does not trigger it.
            setFieldsEnabled(true);
        } else {
            autoIpSwitch.setChecked(false);
            setFieldsEnabled(false);

            // Fields are filled before the text watchers are attached, so loading them does not
            // call saveSettings.
            if (networkSettings.ipToMap().containsKey("ipaddr")) {
                ipAddress.setText(networkSettings.ipToMap().get("ipaddr"));
            }
            if (networkSettings.ipToMap().containsKey("gateway")) {
                gateway.setText(networkSettings.ipToMap().get("gateway"));
            }
            if (networkSettings.ipToMap().containsKey("netmask")) {
                netmask.setText(networkSettings.ipToMap().get("netmask"));
            }
            if (networkSettings.ipToMap().containsKey("dns1")) {
                dns1.setText(networkSettings.ipToMap().get("dns1"));
            }
            if (networkSettings.ipToMap().containsKey("dns2")) {
                dns2.setText(networkSettings.ipToMap().get("dns2"));
            }
        }

        // All five fields share this watcher, so an edit in any of them resaves and rechecks
        // validity.
        ipAddress.addTextChangedListener(this);
        gateway.addTextChangedListener(this);
        netmask.addTextChangedListener(this);
        dns1.addTextChangedListener(this);
        dns2.addTextChangedListener(this);

        autoIpSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                setFieldsEnabled(isChecked);
            }
        });

        return layout;
    }

    /**
     * Same rule as the confirm click: enabled in automatic mode or when the settings are valid.
     * Does nothing until the menu has created the button.
     */
    private void updateSaveButton() {
        if (autoIpSwitch.isChecked() || networkSettings.isValid()) {
            if (confirmButton != null) {
                confirmButton.setEnabled(true);
            }
        } else {
            if (confirmButton != null) {
                confirmButton.setEnabled(false);
            }
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Every keystroke rewrites networkSettings from the fields before the validity check reads
        // it.
        saveSettings();
        updateSaveButton();
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }
}
