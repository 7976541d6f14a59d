/*
 * Holds IP configuration in the text form that NetworkInfo reads and writes. The two auto flags
 * are kept as booleans but are read and written as "1" or "0". Each address is a holder whose
 * value NetworkInfo sets through these setters and later checks with isValid.
 */
package jp.co.peldarel.dknetlib.network;

/*
 * IpSettings  --  IP configuration: address, gateway, netmask and DNS servers
 */
public final class IpSettings {
    private boolean autoIp = false;
    private boolean autoDns = false;
    IpAddressSetting ipAddress = new IpAddressSetting();
    IpAddressSetting gateway = new IpAddressSetting();
    IpAddressField netmask = new IpAddressField();
    IpAddressSetting dns1 = new IpAddressSetting();
    IpAddressSetting dns2 = new IpAddressSetting();

    public final String getAutoIp() {
        return (autoIp) ? "1" : "0";
    }
    public final void setAutoIp(String v) {
        // Only exactly "1" sets the flag; "", "0" or any other text clears it, and null throws
        // NullPointerException.
        autoIp = (v.equals("1"));
    }
    public final String getAutoDns() {
        return (autoDns) ? "1" : "0";
    }
    public final void setAutoDns(String v) {
        autoDns = (v.equals("1"));
    }
    public final void setIpAddress(String v) {
        ipAddress.value = v;
    }
    public final void setGateway(String v) {
        gateway.value = v;
    }
    public final void setNetmask(String v) {
        netmask.value = v;
    }
    public final void setDns1(String v) {
        dns1.value = v;
    }
    public final void setDns2(String v) {
        dns2.value = v;
    }

}
