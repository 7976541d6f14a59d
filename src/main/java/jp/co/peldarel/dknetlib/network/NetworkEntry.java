package jp.co.peldarel.dknetlib.network;

/*
 * NetworkEntry  --  one network of a Wi-Fi scan: SSID, whether it is secured, and its radio value
 */
public final class NetworkEntry {
    public String ssid;
    public boolean secure;
    public int radio;

    public NetworkEntry(String ssid, boolean secure, int radio) {
        this.ssid = ssid;
        this.secure = secure;
        this.radio = radio;
    }
}
