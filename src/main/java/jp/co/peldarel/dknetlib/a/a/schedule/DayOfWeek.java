/*
 * Maps the two-letter lowercase day codes used in schedule keys to days of the week. Any code it
 * does not recognise maps to Unknown.
 */
package jp.co.peldarel.dknetlib.a.a.schedule;

/**
 * Day of the week of a schedule entry
 */
public enum DayOfWeek {
    Unknown,
    Sun,
    Mon,
    Tue,
    Wed,
    Thu,
    Fri,
    Sat;

    /**
     * Matching is exact and case-sensitive, so "Mo" gives Unknown. A null key makes the string
     * switch throw NullPointerException.
     */
    public static DayOfWeek fromCode(String key) {
        switch (key) {
            case "su":
                return Sun;
            case "mo":
                return Mon;
            case "tu":
                return Tue;
            case "we":
                return Wed;
            case "th":
                return Thu;
            case "fr":
                return Fri;
            case "sa":
                return Sat;
            default:
                return Unknown;
        }
    }
}
