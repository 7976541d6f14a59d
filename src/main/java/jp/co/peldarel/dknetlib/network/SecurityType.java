/*
 * Maps lowercase security names to constants and back.
 */
package jp.co.peldarel.dknetlib.network;

/*
 *  SecurityType  --  a listing of the wifi access point security types
 */
public enum SecurityType {
    Unknown, None, WEP, Mixed;

    /**
     * Matching is exact and case-sensitive, so "WEP" gives Unknown, and null throws
     * NullPointerException.
     */
    public static SecurityType parse(String value) {
        switch (value) {
            case "none":
                return None;
            case "wep":
                return WEP;
            case "mixed":
                return Mixed;
            default:
                return Unknown;
        }
    }
    @Override
    public final String toString() {
        switch (this) {
            case None:
                return "none";
            case WEP:
                return "wep";
            case Mixed:
                return "mixed";
            // Unknown prints as "Unknown", which parse also maps back to Unknown.
            default:
                return "Unknown";
        }
    }

}
