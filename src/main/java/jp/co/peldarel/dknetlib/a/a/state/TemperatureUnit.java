package jp.co.peldarel.dknetlib.a.a.state;

/**
 * A tag for the interpretation of an associated temperature number.
 */
public enum TemperatureUnit {
    Unknown(-99),
    None(-9),
    Absolute(500),
    Relative(-2);

    /**
     * Package-private, so code is readable only inside this package.
     */
    int code;

    TemperatureUnit(int code) {
        this.code = code;
    }
}
