package jp.co.peldarel.dknetlib.a.a.state;

/**
 * Holds a sparse value, whose setting may not be supported by device
 */
public final class ValueHolder {
    /**
     * enabled tells whether value applies; the defaults are false and 0.
     */
    public boolean enabled = false;
    public int value = 0;
}
