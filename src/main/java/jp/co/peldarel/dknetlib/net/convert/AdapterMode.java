package jp.co.peldarel.dknetlib.net.convert;

/**
 * How the adapter is reached, kept by DeviceConnection: RUN joins the home network, AP is its own
 * access point (always local), AP_RUN does both (local when reached at its access-point address),
 * Remote goes through the server.
 */
public final class AdapterMode {
    public static final int DEFAULT = 0;
    public static final int RUN = 1;
    public static final int AP = 2;
    public static final int AP_RUN = 3;
    public static final int Remote = 4;

    private AdapterMode() {
    }
}
