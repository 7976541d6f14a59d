package jp.co.peldarel.dknetlib.convert;

import java.util.HashMap;

import jp.co.peldarel.dknetlib.net.convert.AdapterMode;

/**
 * Connection state for one device. The status flags start false, and only readOnly and demoMode
 * are set by the constructors.
 */
public final class DeviceConnection {
    private int moduleCode;
    public DeviceDescriptor address;
    public Version settings;
    public Region deviceInfo;
    public WirelessType moduleType;
    public ConnectionInfo connectionInfo;
    public boolean connected = false;
    public boolean sending = false;
    public boolean receiving = false;
    public boolean paired = false;
    public boolean secured = false;
    public boolean readOnly;
    public boolean demoMode = false;

    /**
     * Builds a connection with demo mode turned off.
     */
    public DeviceConnection(DeviceDescriptor address, Version settings, Region deviceInfo, WirelessType moduleType,
                            int moduleCode, boolean readOnly) {
        this(address, settings, deviceInfo, moduleType, moduleCode, readOnly, false);
    }

    public DeviceConnection(DeviceDescriptor address, Version settings, Region deviceInfo, WirelessType moduleType,
                            int moduleCode, boolean readOnly, boolean demoMode) {
        this.address = address;
        this.settings = settings;
        this.deviceInfo = deviceInfo;
        this.moduleType = moduleType;
        this.moduleCode = moduleCode;
        this.readOnly = readOnly;
        this.demoMode = demoMode;
    }

    // 接続情報を格納する
    public final void loadConnectionInfo(HashMap connectionInfo) {
        // Replaces any earlier ConnectionInfo. The map is wrapped, not copied, so ConnectionInfo
        // setters write into the caller's map.
        this.connectionInfo = new ConnectionInfo(connectionInfo);
    }

    // ローカル接続の機器か判定する
    public final boolean isLocalDevice() {
        // AP_RUN devices count as local only when their address name equals one of two fixed
        // addresses. A null name is not local.
        if (moduleCode == AdapterMode.AP_RUN) {
            String deviceAddress = address.name;
            return deviceAddress != null && (deviceAddress.equals("192.168.127.1") || deviceAddress.equals("192.168.0.100"));
        } else {
            return moduleCode == AdapterMode.AP;
        }
    }

    // 有効な機器か判定する
    public final boolean isValid() {
        // Valid once the adapter mode is known: given by the discovery reply or derived from the
        // adapter kind there, or remote.
        return moduleCode != AdapterMode.DEFAULT;
    }

    // 無線アダプタか判定する
    public final boolean isWirelessAdapter() {
        // Every adapter kind but the wired STMicro one joins a Wi-Fi network (GainSpan carries
        // wlan firmware).
        return moduleType == WirelessType.GainSpan || moduleType == WirelessType.STMicroWirelss
                || moduleType == WirelessType.MarvellWireless || moduleType == WirelessType.RealtekWireless;
    }
}
