/*
 * Builds a NetworkInfo for a Wi-Fi connection from an index, an SSID and a map of string settings.
 * It fills groups in order: the index, then the SSID, key and security, then the IP and DNS
 * fields, then the proxy. Each group gets a fresh map, so one group's entries never mix into
 * another's.
 */
package jp.co.peldarel.wwapp.helper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

import jp.co.peldarel.dknetlib.network.NetworkInfo;

public final class WifiSettingsFactory
{
    public static NetworkInfo create(String networkId, String ssid, HashMap<String, String> tempValues)
    {
        NetworkInfo networkInfo = new NetworkInfo();
        HashMap<String, String> values = new HashMap<String, String>();
        values.put("idx", networkId);
        networkInfo.setValues(values);

        values = new HashMap<String, String>();
        values.put("ssid", ssid);

        String key = "";

        try
        {
            // The key is URL-decoded as UTF-8, so "ab%21c+d" becomes "ab!c d". If decoding throws
            // UnsupportedEncodingException, the key stays empty.
            key = URLDecoder.decode(tempValues.get("key"), "UTF-8");
        }

        catch(UnsupportedEncodingException e)
        {
        	// 何もしない
        }

        values.put("key", key);
        values.put("security", tempValues.get("security"));
        networkInfo.applyWifi(values);

        values = new HashMap<String, String>();
        values.put("auto_ip", tempValues.get("auto_ip"));
        values.put("auto_dns", tempValues.get("auto_dns"));
        values.put("ipaddr", tempValues.get("ipaddr"));
        values.put("gateway", tempValues.get("gateway"));
        values.put("netmask", tempValues.get("netmask"));
        values.put("dns1", tempValues.get("dns1"));
        values.put("dns2", tempValues.get("dns2"));
        networkInfo.applyIp(values);

        values = new HashMap<String, String>();
        // The proxy is turned off with "0" and a blank host and port, whatever tempValues holds.
        values.put("use_proxy", "0");
        values.put("proxy", "");
        values.put("proxy_port", "");
        networkInfo.applyProxy(values);

        return networkInfo;
    }
}
