/*
 * Up/down direction settings with codes Off 0 to Auto 4 and Unknown -99.
 */
package jp.co.peldarel.dknetlib.a.a.state;

/**
 * Controllable direction/orientation.
 */
public enum UpDownDirection {
    Unknown(-99),
    Off(0),
    Vertical(1),
    Horizontal(2),
    HorizontalVertical(3),
    Auto(4);

    public int code;

    UpDownDirection(int code) {
        this.code = code;
    }
}
