package jp.co.peldarel.dknetlib.network;

/*
 * WifiCredentials  --  a model of the SSID, security type, and key
 */
public final class WifiCredentials {
    public String ssid = "";
    String key = "";
    public SecurityType security = SecurityType.Unknown;
    /**
     * Unrecognised security text becomes Unknown rather than failing.
     */
    public final void setSecurity(String s) {
        security = SecurityType.parse(s);
    }

}
