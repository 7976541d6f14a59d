/*
 * Turns each raw discovery reply into a device node and reports it to an EventListener. start()
 * creates a fresh ItemResult and registers this handler with the shared DiscoveryManager. The
 * manager then calls onDeviceFound once for each newly seen address, and finally calls
 * onDiscoveryComplete or onDiscoveryFailed. Each node that passes the Filter is sent to the
 * listener on its own and is also collected into the shared result. The completion callbacks hand
 * over that collected result with an OK or NG code, so start() must run before any callback.
 */
package jp.co.peldarel.dknetlib.discovery;

import java.net.URLDecoder;
import java.util.HashMap;

import jp.co.peldarel.dknetlib.EventListener;
import jp.co.peldarel.dknetlib.info.Filter;
import jp.co.peldarel.dknetlib.info.impl.Brand;
import jp.co.peldarel.dknetlib.info.impl.DeviceType;
import jp.co.peldarel.dknetlib.info.impl.EndpointType;
import jp.co.peldarel.dknetlib.info.impl.ItemResult;
import jp.co.peldarel.dknetlib.info.impl.Language;
import jp.co.peldarel.dknetlib.info.impl.MessageType;
import jp.co.peldarel.dknetlib.info.impl.ResultCode;
import jp.co.peldarel.dknetlib.net.convert.AdapterMode;
import jp.co.peldarel.dknetlib.convert.DeviceConnection;
import jp.co.peldarel.dknetlib.convert.DeviceDescriptor;
import jp.co.peldarel.dknetlib.convert.DeviceEndpoint;
import jp.co.peldarel.dknetlib.convert.DeviceNode;
import jp.co.peldarel.dknetlib.convert.NodeInfo;
import jp.co.peldarel.dknetlib.convert.Region;
import jp.co.peldarel.dknetlib.convert.Version;
import jp.co.peldarel.dknetlib.convert.WirelessType;

public final class DeviceDiscoveryHandler implements DiscoveryListener {
    private EventListener listener;
    private Filter filter;
    public DiscoveryManager manager = DiscoveryManager.getInstance();
    private ItemResult result;

    public DeviceDiscoveryHandler(EventListener listener, Filter filter) {
        this.listener = listener;
        this.filter = filter;
    }

    /**
     * Returns the value for key, or "" when the key is missing or maps to null; a null map also
     * yields "" because the NullPointerException is swallowed.
     */
    private static String getOrEmpty(HashMap<String, String> map, String key) {
        String val = "";
        try {
            val = map.get(key);
        } catch (NullPointerException e) {

        }

        if (val == null ) return "";
        return val;
    }

    /**
     * Replaces the collected result before starting, so nodes from an earlier run are not handed
     * over again; startDiscovery itself cancels any task still running.
     */
    public final void start() {
        result = new ItemResult();
        manager.startDiscovery(this);
    }

    // devInfo holds the key=value fields of a discovery reply, plus "ip" set to the sender's address
    @Override
    public final void onDeviceFound(HashMap<String, String> devInfo) {
        // Replies without "reg" fall back to the "default" region code.
        Region region = Region.fromCode(devInfo.containsKey("reg") ? getOrEmpty(devInfo, "reg") : "default");
        DeviceType type = DeviceType.fromString(getOrEmpty(devInfo, "type"));
        Language subtype = Language.Unknown;
        if (devInfo.containsKey("subtype")) {
            subtype = Language.fromString(getOrEmpty(devInfo, "subtype"));
        }
        Version adapterVer = new Version(getOrEmpty(devInfo, "ver"));
        WirelessType wirelessType = WirelessType.Others;

        // adp_kind names the wireless module directly; without it, adapters whose version is newer
        // than 1_2_1 are taken as GainSpan and older ones stay Others.
        if (devInfo.containsKey("adp_kind")) {
            wirelessType = WirelessType.fromCode(getOrEmpty(devInfo, "adp_kind"));
        } else if (!devInfo.containsKey("adp_kind") && adapterVer.isNewerThan("1_2_1")) {
            wirelessType = WirelessType.GainSpan;
        }

        String port = "";
        if (devInfo.containsKey("api_port")) {
            port = ":" + getOrEmpty(devInfo, "api_port");
        }
        String ipAddr = getOrEmpty(devInfo, "ip");

        int wirelessMode = AdapterMode.DEFAULT;

        // An explicit adp_mode wins, and values other than the three listed leave DEFAULT. Without
        // it, STMicro adapters are AP when the sender's address equals the dknetlib.apAddress
        // setting (which has a built-in default) and RUN otherwise, Marvell adapters are AP_RUN,
        // and all others keep DEFAULT.
        if (devInfo.containsKey("adp_mode")) {
            switch (devInfo.get("adp_mode")) {
                case "run":
                    wirelessMode = AdapterMode.RUN;
                    break;
                case "ap":
                    wirelessMode = AdapterMode.AP;
                    break;
                case "ap_run":
                    wirelessMode = AdapterMode.AP_RUN;
            }
        } else if (wirelessType == WirelessType.STMicroWirelss) {
            if (!ipAddr.equals(System.getProperty("dknetlib.apAddress", "192.168.0.100"))) {
                wirelessMode = AdapterMode.RUN;
            } else {
                wirelessMode = AdapterMode.AP;
            }
        } else if (wirelessType == WirelessType.MarvellWireless) {
            wirelessMode = AdapterMode.AP_RUN;
        }
        DeviceDescriptor descriptor = new DeviceDescriptor(ipAddr + port, EndpointType.Adapter, Brand.Peldarel, type, subtype);
        // Only the exact value "1" enables security; a missing key gives false.
        boolean secured = getOrEmpty(devInfo, "en_secure").equals("1");
        DeviceConnection connection = new DeviceConnection(descriptor, adapterVer, region, wirelessType, wirelessMode, false, secured);
        // The receiving, connected and sending flags are overwritten only when their keys are
        // present, so absent keys keep what the constructor set; sending needs "method" to be
        // exactly "polling".
        if (devInfo.containsKey("lpw_flag")) {
            connection.receiving = getOrEmpty(devInfo, "lpw_flag").equals("1");
        }
        if (devInfo.containsKey("led")) {
            connection.connected = getOrEmpty(devInfo, "led").equals("1");
        }
        if (devInfo.containsKey("method")) {
            connection.sending = getOrEmpty(devInfo, "method").equals("polling");
        }
        String unitId = getOrEmpty(devInfo, "id");
         String apw = getOrEmpty(devInfo, "pw");
        String port2 = getOrEmpty(devInfo, "port");
        // Connection details go in a new map whose keys differ from the reply's: "pw" is stored as
        // "apw", and lpw is always empty.
        HashMap<String, String> connInfo = new HashMap<>();
        connInfo.put("id", unitId);
        connInfo.put("apw", apw);
        connInfo.put("port", port2);
        connInfo.put("lpw", ""); // no lpw
        connection.loadConnectionInfo(connInfo);
        DeviceNode node = new DeviceNode(connection, Brand.Peldarel);
        String name = "";
        try {
            // Names arrive URL-encoded, so "Living%20Room" or "Living+Room" becomes "Living Room";
            // a decoding failure leaves the name empty.
            name = URLDecoder.decode(getOrEmpty(devInfo, "name"), "UTF-8");
        } catch (Exception e) {
        }
        // Missing or non-numeric location, icon and err values all fall back to 0 through the
        // swallowed parse errors.
        int location = 0;
        try {
            location = Integer.parseInt(getOrEmpty(devInfo, "location"));
        } catch (Exception e) {
        }
        int image = 0;
        try {
            image = Integer.parseInt(getOrEmpty(devInfo, "icon"));
        } catch (Exception e) {
        }
        int fault = 0;
        try {
            fault = Integer.parseInt(getOrEmpty(devInfo, "err"));
        } catch (Exception e) {
        }
        boolean paired = false;
        paired = getOrEmpty(devInfo, "en_grp").equals("1");
        connection.paired = paired;
        String pairedWith = "";
        try {
            pairedWith = URLDecoder.decode(getOrEmpty(devInfo, "grp_name"), "UTF-8");
        } catch (Exception e) {
        }
        // The group name is kept only when en_grp is "1"; otherwise it is cleared even if grp_name
        // was sent.
        if (pairedWith == null || !paired) {
            pairedWith = "";
        }
        // When en_hol is present it replaces the secured flag that was set from en_secure above.
        if (devInfo.containsKey("en_hol")) {
            connection.secured = getOrEmpty(devInfo, "en_hol").equals("1");
        }
        NodeInfo nodeInfo = new NodeInfo("", location, name, image, pairedWith, "", fault);
        DeviceEndpoint endpoint = new DeviceEndpoint(node, DeviceType.Aircon, connection.address.subtype, nodeInfo);
        // The setting store receives the whole reply map, including the "ip" entry added by the
        // scan, tagged as DKBasicInfo.
        endpoint.getSettingStore().setSettingType(MessageType.DKBasicInfo);
        endpoint.getSettingStore().setValues(devInfo);

        node.addEndpoint(endpoint);
        // ret carries just this node, so the listener gets one OK result per accepted device.
        ItemResult ret = new ItemResult();
        ret.result = ResultCode.OK;
        ret.addItem(node);
        // Rejected nodes are neither collected nor reported.
        if (!filter.accept(node)) {
            return;
        }
        result.addItem(node);

        if (this.listener != null) {
            this.listener.onReceive(ret);
        }
    }

    @Override
    public final void onDiscoveryComplete() {
        // Hands every node accepted during this run to the listener in one call.
        this.result.result = ResultCode.OK;
        if (this.listener != null) {
            this.listener.onComplete(this.result);
        }
    }

    @Override
    public final void onDiscoveryFailed() {
        // On failure the listener still receives the nodes accepted before the error, now with an
        // NG code.
        this.result.result = ResultCode.NG;
        if (this.listener != null) {
            this.listener.onComplete(this.result);
        }
    }
}
