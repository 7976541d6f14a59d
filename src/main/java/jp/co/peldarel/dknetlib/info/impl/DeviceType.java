/*
 * Converts device type labels to DeviceType constants and back.
 */
package jp.co.peldarel.dknetlib.info.impl;

public enum DeviceType {
    Aircon,
    GPF,
    WaterHeater,
    FloorHeater,
    CommonAdapter,
    Others;

    public static DeviceType fromString(String target) {
        // The match is exact and case-sensitive: "Aircon" or "water heater" give Others. A null
        // target throws NullPointerException, as any string switch does.
        switch (target) {
            case "aircon":
                return Aircon;
            case "GPF":
                return GPF;
            case "Water Heater":
                return WaterHeater;
            case "Floor Heater":
                return FloorHeater;
            case "common_adp":
                return CommonAdapter;
            default:
                return Others;
        }
    }

    @Override
    public final String toString() {
        // Each constant prints the label fromString accepts, so the two round-trip; Others prints
        // "Others", which fromString also maps back to Others.
        switch (this) {
            case Aircon:
                return "aircon";
            case GPF:
                return "GPF";
            case WaterHeater:
                return "Water Heater";
            case FloorHeater:
                return "Floor Heater";
            case CommonAdapter:
                return "common_adp";
            case Others:
                return "Others";
            default:
                return "Unknown";
        }
    }
}
