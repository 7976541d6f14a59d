/*
 * Horizontal airflow settings by numeric code. ControlValues maps codes 1 to 6 to Absolute and
 * matches other codes exactly.
 */
package jp.co.peldarel.dknetlib.a.a.state;

/**
 * Controllable direction/orientation.
 */
public enum HorizontalDirection {

    Unknown(-99),
    None(-9),
    Absolute(1),
    Off(0),
    Auto(0x0b),
    Swing(0x0a);

    /**
     * Token's constructor is private, so this marker is its only instance.
     */
    public static final Token marker = new Token();

    HorizontalDirection(int code) {
        this.code = code;
    }

    public final int code;

    public static final class Token {
        private Token() {
        }
    }
}
