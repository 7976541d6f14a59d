/*
 * Plain holder for the AC's control parameters. Its two accessors decode the vertical and
 * horizontal direction codes into FanLevel and HorizontalDirection values.
 */
package jp.co.peldarel.dknetlib.a.a.state;

/**
 * AC parameters as reported
 */
public final class ControlValues {
    public boolean power;
    public int mode;
    public int setTemp;
    public int humidity;
    public int airflowDirection;
    public int fanRate;
    /**
     * Package-private; AirConditionerState fills these from f_dir, f_dir_ud and f_dir_lr.
     */
    int verticalDirection;
    int horizontalDirection;

    // Accessors

    public final FanLevel getFanLevel() {
        // Looks up the vertical direction code, e.g. 3 gives Level3 and 6 gives Unknown.
        return FanLevel.Lookup.fromCode(this.verticalDirection);
    }

    public final HorizontalDirection getHorizontalDirection() {
        HorizontalDirection.Token token = HorizontalDirection.marker;
        int code = this.horizontalDirection;
        // Codes 1 to 6 all give Absolute. Any other code must match exactly, e.g. 10 gives Swing,
        // 0 gives Off and 7 gives Unknown.
        if (code <= 0 || 6 < code) {
            for (HorizontalDirection directionVal : HorizontalDirection.values()) {
                if (directionVal.code == code) {
                    return directionVal;
                }
            }
            return HorizontalDirection.Unknown;
        }
        return HorizontalDirection.Absolute;
    }
}
