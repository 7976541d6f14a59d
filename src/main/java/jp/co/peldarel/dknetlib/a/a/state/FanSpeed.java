/*
 * Fan speed settings with numeric codes, where the whole range 1 to 100 stands for a single
 * Absolute speed.
 */
package jp.co.peldarel.dknetlib.a.a.state;

/**
 * Mode of operation of the airflow blower
 */
public enum FanSpeed {
    /// 未判定
    Unknown(-99),
    None(-9),

    Off(0),

    Absolute(100),

    Auto_Low(109),
    Auto(110),
    Auto_High(111),

    Continuous(120);

    public int code;

    FanSpeed(int code) {
        this.code = code;
    }

    public static FanSpeed fromCode(int code) {
        // The range check runs first, so 100 returns Absolute through it. Code 0 falls to the loop
        // and gives Off.
        if (0 < code && code <= 100) {
            return Absolute;
        }
        for (FanSpeed value : values()) {
            if (value.code == code) {
                return value;
            }
        }
        // Unmatched codes such as 200 give Off rather than Unknown.
        return Off;
    }
}
