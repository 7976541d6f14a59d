/*
 * Converts demand types between the text codes "0" and "1" and the two constants.
 */
package jp.co.peldarel.dknetlib.demand;

public enum DemandType {
    None(0),
    Type1(1);

    private int code;
    DemandType(int code) {
        this.code = code;
    }

    /**
     * Any string other than "1" gives None, and a null string makes the switch throw
     * NullPointerException.
     */
    public static DemandType parse(String state) {
        switch (state) {
            case "1":
                return Type1;
            default:
                return None;
        }
    }

    @Override
    public final String toString() {
        switch (code) {
            case 1:
                return "1";
            default:
                return "0";
        }
    }
}
