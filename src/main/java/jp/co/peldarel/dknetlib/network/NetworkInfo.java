/*
 * Keeps the inherited flat string map, values, in step with typed views of it. setValues and
 * copyFrom first fill values, then rebuild the Wi-Fi, IP, proxy and network-list fields from it
 * with applyWifi, applyIp, applyProxy and parseNetworks. getValues runs the other way: it writes
 * the fields back into values before the base class returns them. Missing or empty keys become
 * empty strings, cleared flags or defaults. isValid looks only at the IP addresses.
 */
package jp.co.peldarel.dknetlib.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jp.co.peldarel.dknetlib.info.Result;
import jp.co.peldarel.dknetlib.info.impl.Message2;
import jp.co.peldarel.dknetlib.info.impl.MessageType;

/**
 * Network settings message: Wi-Fi credentials, IP settings, proxy and a numbered network list,
 * rebuilt from and written back to the base class's values map.
 */
public final class NetworkInfo extends Message2 {
    /**
     * Changes made here reach values only on the next call to getValues.
     */
    public WifiCredentials wifi = new WifiCredentials();
    private IpSettings ipSettings = new IpSettings();
    private ProxySettings proxy = new ProxySettings();
    /**
     * Rebuilt from scratch by parseNetworks; the list order sets the numbers that buildNetworks
     * gives each entry.
     */
    private ArrayList<NetworkEntry> networks = new ArrayList<>();

    public NetworkInfo() {
        this.type = MessageType.DKNetNetworkInfo;
    }

    @Override
    public final void setValues(HashMap<String, String> values) {
        // super.setValues fills values first; every apply step reads from it. Each step has its
        // own try, so a NullPointerException in one does not skip the others.
        super.setValues(values);
        try { applyWifi(this.values); } catch(NullPointerException ignored) { }
        try { applyIp(this.values); } catch(NullPointerException ignored) { }
        try { applyProxy(this.values); } catch(NullPointerException ignored) { }
        try { parseNetworks(this.values); } catch(NullPointerException | NumberFormatException ignored) { }
    }

    @Override
    public final void copyFrom(Result other) {
        // A null argument leaves both values and the typed fields untouched.
        if (other == null) return;
        if (other instanceof NetworkInfo) {
            // Other's keys overwrite this one's; keys present only here are kept. A
            // non-NetworkInfo argument just rebuilds the fields from the current values.
            Iterator<Map.Entry<String, String>> i = ((NetworkInfo) other).values.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry<String, String> current = i.next();
                this.values.put(current.getKey(), current.getValue());
            }
        }
        try { applyWifi(this.values); } catch(NullPointerException ignored) { }
        try { applyIp(this.values); } catch(NullPointerException ignored) { }
        try { applyProxy(this.values); } catch(NullPointerException ignored) { }
        try { parseNetworks(this.values); } catch(NullPointerException | NumberFormatException ignored) { }
    }
    // entries are numbered from 1: ssid1, sec1, radio1, ...
    private void parseNetworks(HashMap<String, String> params) {
        // Because the list is cleared first, a failed parse leaves only the entries read before
        // the failure, not the old list.
        networks.clear();
        int cnt = 0;
        try {
            // A missing or non-numeric cnt gives zero entries, and a negative cnt also skips the
            // loop.
            if (params.containsKey("cnt")) {
                cnt = Integer.parseInt(params.get("cnt"));
            }
        } catch (NumberFormatException nfe) {
            cnt = 0;
        }
        // With cnt "2", the loop reads ssid1, sec1 and radio1, then ssid2, sec2 and radio2.
        for (int i = 0; i < cnt; ++i) {
            String ssid = params.get("ssid" + (i+1));
            // A missing secN or radioN throws NullPointerException, and a non-numeric radioN
            // throws NumberFormatException; either one ends the loop, and setValues and copyFrom
            // catch both. A missing ssidN is stored as null.
            boolean secure = params.get("sec" + (i+1)).equals("1");
            int radio = Integer.parseInt(params.get("radio" + (i+1)));
            NetworkEntry entry = new NetworkEntry(ssid, secure, radio);
            networks.add(entry);
        }
    }
    /**
     * Inverse of parseNetworks: two entries give cnt "2" plus ssid1, sec1, radio1, ssid2, sec2 and
     * radio2, with secure written as "1" or "0".
     */
    private HashMap<String, String> buildNetworks() {
        HashMap<String, String> temp = new HashMap<>();
        final int cnt = networks.size();
        temp.put("cnt", String.valueOf(cnt));
        for (int i = 0; i < cnt; ++i) {
            NetworkEntry current = networks.get(i);
            temp.put("ssid" + (i+1), current.ssid);
            temp.put("sec" + (i+1), (current.secure) ? "1" : "0");
            temp.put("radio" + (i+1), String.valueOf(current.radio));
        }
        return temp;
    }
    @Override
    public final HashMap<String, String> getValues() {
        // Typed fields overwrite the matching values before the base class reads them.
        HashMap<String, String> temp = new HashMap<>();
        temp.put("ssid", this.wifi.ssid);
        temp.put("key", this.wifi.key);
        // An Unknown security is written as "Unknown".
        temp.put("security", this.wifi.security.toString());
        temp.forEach((k, v) -> this.values.put(k, v));
        this.ipToMap().forEach((k, v) -> this.values.put(k, v));
        // The proxy keys are always set to "0", "" and ""; the proxy field is not read here.
        HashMap<String,String> defaultProxy = new HashMap<>();
        defaultProxy.put("use_proxy", "0");
        defaultProxy.put("proxy", "");
        defaultProxy.put("proxy_port", "");
        defaultProxy.forEach((k, v) -> this.values.put(k, v));
        this.buildNetworks().forEach((k, v) -> this.values.put(k, v));
        // values is changed in place, so the keys written above stay in this message after the
        // call.
        return super.getValues();
    }
    /**
     * Each missing or empty key becomes "". A missing security becomes "none", which parses to
     * None, while an unrecognised one becomes Unknown.
     */
    public final void applyWifi(HashMap<String, String> params) {
        if (params.get("ssid") != null && !params.get("ssid").isEmpty()) {
            this.wifi.ssid = params.get("ssid");
        } else {
            this.wifi.ssid = "";
        }

        if (params.get("key") != null && !params.get("key").isEmpty()) {
            this.wifi.key = params.get("key");
        } else {
            this.wifi.key = "";
        }

        if (params.get("security") != null && !params.get("security").isEmpty()) {
            this.wifi.setSecurity(params.get("security"));
        } else {
            this.wifi.setSecurity("none");
        }
    }
    /**
     * Missing or empty flags pass "", which IpSettings reads as false. Missing addresses become
     * "", which isValid later rejects.
     */
    public final void applyIp(HashMap<String, String> params) {
        if (params.get("auto_ip") != null && !params.get("auto_ip").isEmpty()) {
            this.ipSettings.setAutoIp(params.get("auto_ip"));
        } else {
            this.ipSettings.setAutoIp("");
        }

        if (params.get("auto_dns") != null && !params.get("auto_dns").isEmpty()) {
            this.ipSettings.setAutoDns(params.get("auto_dns"));
        } else {
            this.ipSettings.setAutoDns("");
        }

        if (params.get("ipaddr") != null && !params.get("ipaddr").isEmpty()) {
            this.ipSettings.setIpAddress(params.get("ipaddr"));
        } else {
            this.ipSettings.setIpAddress("");
        }

        if (params.get("gateway") != null && !params.get("gateway").isEmpty()) {
            this.ipSettings.setGateway(params.get("gateway"));
        } else {
            this.ipSettings.setGateway("");
        }

        if (params.get("netmask") != null && !params.get("netmask").isEmpty()) {
            this.ipSettings.setNetmask(params.get("netmask"));
        } else {
            this.ipSettings.setNetmask("");
        }

        if (params.get("dns1") != null && !params.get("dns1").isEmpty()) {
            this.ipSettings.setDns1(params.get("dns1"));
        } else {
            this.ipSettings.setDns1("");
        }

        if (params.get("dns2") != null && !params.get("dns2").isEmpty()) {
            this.ipSettings.setDns2(params.get("dns2"));
        } else {
            this.ipSettings.setDns2("");
        }
    }
    /**
     * Inverse of applyIp: flags come back as "1" or "0", so an auto_ip that was absent is written
     * as "0".
     */
    public final HashMap<String, String> ipToMap() {
        HashMap<String, String> temp = new HashMap<>();
        temp.put("auto_ip", this.ipSettings.getAutoIp());
        temp.put("auto_dns", this.ipSettings.getAutoDns());
        temp.put("ipaddr", this.ipSettings.ipAddress.value);
        temp.put("gateway", this.ipSettings.gateway.value);
        temp.put("netmask", this.ipSettings.netmask.value);
        temp.put("dns1", this.ipSettings.dns1.value);
        temp.put("dns2", this.ipSettings.dns2.value);
        return temp;
    }
    /**
     * A missing port becomes "0", and a non-numeric port makes setPort throw
     * NumberFormatException. use_proxy turns the proxy on only when it is exactly "1".
     */
    public final void applyProxy(HashMap<String, String> params) {
        if (params.get("use_proxy") != null && !params.get("use_proxy").isEmpty()) {
            this.proxy.setEnabled(params.get("use_proxy"));
        } else {
            this.proxy.setEnabled("");
        }

        if (params.get("proxy") != null && !params.get("proxy").isEmpty()) {
            this.proxy.host = params.get("proxy");
        } else {
            this.proxy.host = "";
        }

        if (params.get("proxy_port") != null && !params.get("proxy_port").isEmpty()) {
            this.proxy.setPort(params.get("proxy_port"));
        } else {
            this.proxy.setPort("0");
        }
    }
    public final boolean isValid() {
        IpSettings target = this.ipSettings;
        if (
                target.ipAddress.isValid() &&
                target.gateway.isValid() &&
                target.netmask.isValid() &&
                target.dns1.isValid() &&
                (
                        target.dns2.value.isEmpty() ||
                        target.dns2.isValid()
                )
        ) { return true; }
        return false;
    }

}
