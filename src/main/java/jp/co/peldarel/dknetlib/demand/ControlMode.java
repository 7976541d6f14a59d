/*
 * Maps the integer control-mode codes 0, 1 and 2 to constants, keeping each code in _value_.
 */
package jp.co.peldarel.dknetlib.demand;

public enum ControlMode {
    Manual(0),
    Schedule(1),
    Auto(2);

    public int _value_;
    ControlMode(int value) {
        _value_ = value;
    }
    public static ControlMode fromValue(int value) {
        for (ControlMode mode : ControlMode.values()) {
            if (mode._value_ == value) { return mode; }
        }
        // Any code with no matching constant, such as 5 or -1, falls back to Manual.
        return ControlMode.Manual;
    }
}
