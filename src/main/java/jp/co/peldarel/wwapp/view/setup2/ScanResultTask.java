/*
 * Runs on MainActivity.uiHandler after the WIFI_SETTING reply: it copies the unit's current SSID
 * into the fragment's SSID field and derives securityFlag, then sends WIFI_SCAN_RESULT with a
 * NetworkListCallback, so the field is already filled when the list is compared against it.
 */
package jp.co.peldarel.wwapp.view.setup2;

import jp.co.peldarel.dknetlib.convert.ModeHolder;
import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.impl.Envelope;
import jp.co.peldarel.dknetlib.info.impl.MessageType;
import jp.co.peldarel.dknetlib.info.impl.RequestMode;

final class ScanResultTask implements Runnable {
    final ScanCallback callback;

    ScanResultTask(ScanCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void run() {
        String name;
        String str = "";
        // Without a DKNetNetworkInfo listener both values stay empty, which gives a blank SSID and
        // flag "0".
        try {
            name = (String) DeviceSession.getListenerRegistry().findListener(this.callback.fragment.unit, MessageType.DKNetNetworkInfo).getValues().get("ssid");
            str = (String) DeviceSession.getListenerRegistry().findListener(this.callback.fragment.unit, MessageType.DKNetNetworkInfo).getValues().get("security");
        } catch (NullPointerException e) {
            name = "";
        }
        // Only "wep" and "mixed" map to "1"; any other value, including the empty default, maps to
        // "0".
        if (str.equals("wep") || str.equals("mixed")) {
            this.callback.fragment.securityFlag = "1";
        } else {
            this.callback.fragment.securityFlag = "0";
        }
        this.callback.fragment.ssidText.setText(name);
        Envelope req = new ModeHolder();
        req.id = RequestMode.WIFI_SCAN_RESULT;
        req.callback = new NetworkListCallback(this.callback.fragment);
        DeviceSession.getTransport().handleRequest(this.callback.fragment.unit, req);
    }
}
