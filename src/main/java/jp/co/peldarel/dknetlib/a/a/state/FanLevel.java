/*
 * Levels and airflow settings read from the vertical direction code. Every constant's code is
 * distinct, so a lookup matches at most one constant.
 */
package jp.co.peldarel.dknetlib.a.a.state;

/**
 * Setting decoded from the vertical airflow direction code.
 */
public enum FanLevel {
    Unknown(-99),
    None(-9),
    Absolute(11),
    Off(0x00),
    Level1(0x01),
    Level2(0x02),
    Level3(0x03),
    Level4(0x04),
    Level5(0x05),

    Natural(21),
    Circulating(22),
    Auto(23),

    Swing(20);

    public final static class Lookup {

        private Lookup() {
        }

        /**
         * Linear search over the constants by exact code. Unmatched codes such as 6 or 12 give
         * Unknown; only 11 gives Absolute.
         */
        public static FanLevel fromCode(int code) {
            for (FanLevel direction : FanLevel.values()) {
                if (direction.code == code) {
                    return direction;
                }
            }
            return Unknown;
        }
    }

    public static final Lookup lookup = new Lookup();

    public final int code;

    FanLevel(int code) {
        this.code = code;
    }
}
