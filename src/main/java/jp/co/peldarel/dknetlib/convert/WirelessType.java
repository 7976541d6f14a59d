/*
 * Enumerates six adapter kinds and maps a code string to one of them.
 */
package jp.co.peldarel.dknetlib.convert;

public enum WirelessType {
    GainSpan,
    STMicroWired,
    STMicroWirelss,
    MarvellWireless,
    RealtekWireless,
    Others;

    public static WirelessType fromCode(String info) {
        // Codes "0" through "4" map to the first five constants in declaration order. Any other
        // string, such as "5" or "", gives Others, and a null code throws NullPointerException
        // from the string switch.
        switch (info) {
            case "0":
                return WirelessType.GainSpan;
            case "1":
                return WirelessType.STMicroWired;
            case "2":
                return WirelessType.STMicroWirelss;
            case "3":
                return WirelessType.MarvellWireless;
            case "4":
                return WirelessType.RealtekWireless;
            default:
                return WirelessType.Others;
        }
    }
}
