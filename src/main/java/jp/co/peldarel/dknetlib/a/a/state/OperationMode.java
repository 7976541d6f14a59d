/*
 * Operation modes of the AC with their numeric codes, plus a lookup from code to mode.
 */
package jp.co.peldarel.dknetlib.a.a.state;

/**
 * Operation mode of the AC
 */
public enum OperationMode {
    Unknown(-99),
    Auto(0),
    Cool(1),
    Heat(2),
    Fan(3),
    Dry(4),
    /// Humidity mode
    Humidity(5),
    Laundry(6),
    GuardHighTemperature(7);

    /**
     * Unmatched codes such as 9 give Auto, not Unknown; Unknown comes back only for code -99.
     */
    public static OperationMode fromCode(int code) {
        for (OperationMode value : values()) {
            if (value.code == code) {
                return value;
            }
        }
        return Auto;
    }

    public int code;

    OperationMode(int code) {
        this.code = code;
    }
}
