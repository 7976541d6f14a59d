package jp.co.peldarel.dknetlib.info;

/**
 * A range of selectable values with its step and default, such as a temperature range in tenths of
 * a degree.
 */
public final class ValueRange<T> {
    public T max;
    public T min;
    public T step;
    public T def;

    public ValueRange(T max, T min, T step, T def) {
        this.max = max;
        this.min = min;
        this.step = step;
        this.def = def;
    }
}
