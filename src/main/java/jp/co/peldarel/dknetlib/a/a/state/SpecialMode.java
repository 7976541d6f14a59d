/*
 * Special operating modes with codes 0x00 to 0x0d. Streamer's code 0x0d equals 13, the "adv" token
 * that AirConditionerState tracks in its auxiliary flag.
 */
package jp.co.peldarel.dknetlib.a.a.state;

/**
 * The mode of the unit behaviour reported by certain devices
 */
public enum SpecialMode {
    Unknown(-99),
    None(-9),
    Off(0x00),
    HouseKeep(0x01),
    Powerful(0x02),
    NextMorningHeat(0x03),
    HotWind(0x04),
    FastHeat(0x05),
    PleasantSleep(0x06),
    BeautifulSkin(0x07),
    HighTempPrev(0x08),
    Monitoring(0x09),
    HighTempPrevOperation(0x0a),
    HighTempPrevNotify(0x0b),
    Econo(0x0c),
    Streamer(0x0d);

    public int code;

    SpecialMode(int code) {
        this.code = code;
    }
}
