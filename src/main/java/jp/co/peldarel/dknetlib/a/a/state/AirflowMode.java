package jp.co.peldarel.dknetlib.a.a.state;

/**
 * Type of movement of airflow
 */
public enum AirflowMode {
    Unknown(-99),
    Absolute(9),

    Auto(10),
    Quiet(11);

    /**
     * Numeric code per airflow type; Unknown uses -99 like the other enums.
     */
    public int code;

    AirflowMode(int code) {
        this.code = code;
    }
}
