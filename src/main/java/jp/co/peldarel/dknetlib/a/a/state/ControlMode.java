package jp.co.peldarel.dknetlib.a.a.state;

/**
 * Control mode of the AC
 * <p>
 * e.g. Manual/Schedule/Auto.
 */
public enum ControlMode {
    Unknown(-99),
    Manual(0),
    Schedule(1),
    Auto(2);

    /**
     * Numeric code per mode; Unknown uses -99 like the other state enums.
     */
    private int value;

    ControlMode(int value) {
        this.value = value;
    }
}
