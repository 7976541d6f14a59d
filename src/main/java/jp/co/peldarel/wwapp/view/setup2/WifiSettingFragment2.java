/*
 * Wi-Fi setup screen for one unit: it shows the unit's current SSID and the networks the unit
 * scanned, sends a Wi-Fi setting request from the connect button, and moves on to a password
 * screen from the next area. onCreateView starts a chain: a WIFI_SETTING request whose
 * ScanCallback leads to ScanResultTask filling ssidText and securityFlag, then a WIFI_SCAN_RESULT
 * request whose NetworkListCallback fills networkItems, sets selectedIndex and listLoaded, and
 * calls refreshList. Those helpers read and write the package-private fields directly, so the
 * fields act as shared state. The connect request is retried and handled by ConnectCallback.
 */
package jp.co.peldarel.wwapp.view.setup2;

import android.app.Dialog;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ao.peldarel.remoapp.MainActivity;
import ao.peldarel.remoapp.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.dknetlib.convert.ModeHolder;
import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.impl.Envelope;
import jp.co.peldarel.dknetlib.info.impl.Message2;
import jp.co.peldarel.dknetlib.info.impl.MessageType;
import jp.co.peldarel.dknetlib.info.impl.RequestMode;
import jp.co.peldarel.dknetlib.network.NetworkInfo;
import jp.co.peldarel.wwapp.helper.DialogFactory;
import jp.co.peldarel.wwapp.view.unitcontrol.ControlUtils;

public final class WifiSettingFragment2 extends Fragment implements View.OnClickListener
{
    /**
     * This class never assigns it, yet onCreateView uses it for every request and registry lookup,
     * so the caller sets it before the view is created.
     */
    public DeviceNode unit;
    LayoutInflater inflater;
    MainActivity activity;
    TextView ssidText;
    /**
     * Initialised once per fragment instance, so it survives repeated onCreateView calls; only
     * NetworkListCallback clears and refills it.
     */
    ArrayList<WifiNetworkItemView> networkItems = new ArrayList<WifiNetworkItemView>();
    private Dialog progressDialog;
    private ScrollView listScroll;
    private LinearLayout listContainer;
    /**
     * False until NetworkListCallback has built the list; clicks on the next area are ignored
     * while it is false.
     */
    boolean listLoaded = false;
    private FrameLayout connectButton;
    /**
     * "1" for wep or mixed security, otherwise "0"; set by ScanResultTask and passed on to
     * WifiPasswordFragment.
     */
    String securityFlag;
    private NetworkInfo wifiSettings;
    /**
     * 1-based position, as a string, of the list entry whose SSID matches ssidText, or "" if none
     * has matched since onCreateView; sent as "idx" and passed to WifiPasswordFragment as mac.
     */
    String selectedIndex;

    /**
     * A ScrollView holds one child, so the container is detached, refilled in list order and added
     * back; removeFromParent is called on each item before its itemView is added.
     */
    final void refreshList() {
        listContainer.removeAllViews();
        listScroll.removeAllViews();
        for (WifiNetworkItemView item : networkItems) {
            item.removeFromParent();
            this.listContainer.addView(item.itemView);
        }
        listScroll.addView(listContainer);
    }

    /**
     * Relies on the dialog created in onCreateView, so a call before the view exists finds it
     * null.
     */
    final void showProgress(boolean show) {
        if (show) {
            progressDialog.show();
        } else {
            progressDialog.dismiss();
        }
    }

    @Override
    public final void onClick(View v) {
        // The request carries a DKWifiSetting Message2 and goes through handleRequestRetry;
        // ConnectCallback hides the progress shown here.
        if (v == connectButton) {
            showProgress(true);
            Envelope req5 = new ModeHolder();
            req5.id = RequestMode.WIFI_SETTING;
            req5.callback = new ConnectCallback(this);
            Message2 msg = new Message2();
            msg.setType(MessageType.DKWifiSetting);
            req5.result = msg;
            DeviceSession.getTransport().handleRequestRetry(unit, req5);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (MainActivity)this.getActivity();
        progressDialog = DialogFactory.createDialog(activity);
        View view = inflater.inflate(R.layout.fragment_wifi_setting2, container, false);
        this.inflater = inflater;
        ssidText = (TextView)view.findViewById(R.id.setup_ssid);
        connectButton = (FrameLayout)view.findViewById(R.id.setup_connect);
        connectButton.setOnClickListener(this);
        // Press feedback only: the pressed colour on ACTION_DOWN, and the off colour on up, on
        // cancel or when the touch leaves the view. Returning false lets the click listener still
        // receive the click.
        connectButton.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public final boolean onTouch(View v, MotionEvent event)
            {
                if (!ControlUtils.isTouchInside(event, v))
                    connectButton.setBackgroundColor(activity.getResources().getColor(R.color.bg_button_off));
                if (event.getAction() == MotionEvent.ACTION_CANCEL)
                    connectButton.setBackgroundColor(activity.getResources().getColor(R.color.bg_button_off));
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    connectButton.setBackgroundColor(activity.getResources().getColor(R.color.bg_button));
                if (event.getAction() == MotionEvent.ACTION_UP)
                    connectButton.setBackgroundColor(activity.getResources().getColor(R.color.bg_button_off));
                return false;
            }
        });
        listScroll = (ScrollView)view.findViewById(R.id.list_scroll);
        listContainer = new LinearLayout(view.getContext());
        listContainer.setOrientation(LinearLayout.VERTICAL);

        selectedIndex = "";

        final FrameLayout nextArea = (FrameLayout)view.findViewById(R.id.next);
        nextArea.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (!ControlUtils.isTouchInside(event, v))
                    nextArea.setBackgroundColor(getActivity().getResources().getColor(R.color.bg_button_off));
                if (event.getAction() == MotionEvent.ACTION_CANCEL)
                    nextArea.setBackgroundColor(getActivity().getResources().getColor(R.color.bg_button_off));
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    nextArea.setBackgroundColor(getActivity().getResources().getColor(R.color.bg_button));
                if (event.getAction() == MotionEvent.ACTION_UP)
                    nextArea.setBackgroundColor(getActivity().getResources().getColor(R.color.bg_button_off));
                return false;
            }
        });
        nextArea.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Ignored until the scan list has loaded, so that selectedIndex and ssidText come
                // from the scan.
                if (!listLoaded) {
                    return;
                }
                // Collects what the password screen needs into one NetworkInfo: the selected
                // index, the Wi-Fi values (SSID from the field, URL-decoded key, reported
                // security), the IP values copied from DKNetNetworkInfo, and the proxy turned off
                // with an empty host and port.
                wifiSettings = new NetworkInfo();
                HashMap<String, String> idxValues = new HashMap<String, String>();
                idxValues.put("idx", selectedIndex);
                wifiSettings.setValues(idxValues);

                HashMap<String, String> networkInfo = DeviceSession.getListenerRegistry().findListener(unit, MessageType.DKNetNetworkInfo).getValues();
                HashMap<String, String> wifiValues = new HashMap<String, String>();
                wifiValues.put("ssid", ssidText.getText().toString());
                String keyVal = "";
                try
                {
                    keyVal = URLDecoder.decode(networkInfo.get("key"), "UTF-8");
                }
                catch (UnsupportedEncodingException ignore)
                {

                }
                wifiValues.put("key", keyVal);
                wifiValues.put("security", networkInfo.get("security"));
                wifiSettings.applyWifi(wifiValues);

                HashMap<String, String> ipValues = new HashMap<String, String>();
                ipValues.put("auto_ip", networkInfo.get("auto_ip"));
                ipValues.put("auto_dns", networkInfo.get("auto_dns"));
                ipValues.put("ipaddr", networkInfo.get("ipaddr"));
                ipValues.put("gateway", networkInfo.get("gateway"));
                ipValues.put("netmask", networkInfo.get("netmask"));
                ipValues.put("dns1", networkInfo.get("dns1"));
                ipValues.put("dns2", networkInfo.get("dns2"));
                wifiSettings.applyIp(ipValues);

                HashMap<String, String> proxySettings = new HashMap<String, String>();
                proxySettings.put("use_proxy", "0");
                proxySettings.put("proxy", "");
                proxySettings.put("proxy_port", "");
                wifiSettings.applyProxy(proxySettings);

                WifiPasswordFragment passwordFragment = new WifiPasswordFragment();
                passwordFragment.ssid = ssidText.getText().toString();
                passwordFragment.mac = selectedIndex;
                passwordFragment.device = unit;
                passwordFragment.securityFlag = securityFlag;
                passwordFragment.settings = wifiSettings;
                activity.showFragmentWithBack(passwordFragment, true);
            }
        });
        try
        {
            HashMap<String, String> info = DeviceSession.getListenerRegistry().findListener(unit, MessageType.DKBasicInfo).getValues();
            // In "ap" mode the next area is hidden; a missing listener or adp_mode value throws
            // NullPointerException, which is swallowed and leaves the area visible.
            if (info.get("adp_mode").equals("ap"))
                nextArea.setVisibility(View.GONE);
        }
        catch (NullPointerException ignore)
        {

        }
        // Items from an earlier load are shown at once while the new load runs.
        if (networkItems.size() != 0)
            refreshList();
        // Reset after that redraw so that the next area stays inactive until this load's results
        // arrive.
        listLoaded = false;
        Envelope req2 = new ModeHolder();
        req2.id = RequestMode.WIFI_SETTING;
        req2.callback = new ScanCallback(this);
        DeviceSession.getTransport().handleRequest(unit, req2);
        // Sent alongside the first request; its EmptyCallback does nothing with the reply.
        Envelope req3 = new ModeHolder();
        req3.id = RequestMode.NETWORK_SETTING;
        req3.callback = new EmptyCallback(this);
        DeviceSession.getTransport().handleRequest(unit, req3);
        activity.setTitleAndNavMode(getString(R.string.comm_wifi_check_wifi_setting), 2);
        return view;
    }
}
