/*
 * Maps language codes to Language constants and back.
 */
package jp.co.peldarel.dknetlib.info.impl;

public enum Language {
    Unknown,
    None,
    Qa;

    public static Language fromString(String target) {
        // Null gives None, "qa" gives Qa, and any other string gives Unknown. Because both None
        // and Unknown print "", fromString("") returns Unknown rather than None.
        if (target == null) {
            return None;
        }
        char index = 65535;
        if (target.hashCode() == 3600 && target.equals("qa")) {
            index = 0;
        }
        if (index != 0) {
            return Unknown;
        }
        return Qa;
    }

    @Override
    public final String toString() {
        switch (this) {
            case Qa:
                return "qa";
            default:
                return "";
        }
    }
}
