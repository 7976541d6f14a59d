/*
 * Maps brand strings to Brand constants and back.
 */
package jp.co.peldarel.dknetlib.info.impl;

public enum Brand {
    Unknown,
    Peldarel,
    Echonet;

    public static Brand fromString(String target) {
        char index = 65535;
        // The switch checks the string's hash first and confirms with equals; index stays 65535
        // when neither name matches. The match is case-sensitive, so "Echonet" gives Unknown, and
        // a null target throws NullPointerException from hashCode.
        switch (target.hashCode()) {
            case -1917660840:
                if (target.equals("echonet")) {
                    index = 1;
                    break;
                }
                break;
            case 257123397:
                if (target.equals("peldarel")) {
                    index = 0;
                    break;
                }
                break;
        }
        switch (index) {
            case 0:
                return Peldarel;
            case 1:
                return Echonet;
            default:
                return Unknown;
        }
    }

    /**
     * Peldarel and Echonet print the strings fromString accepts.
     */
    @Override
    public final String toString() {
        switch (this) {
            case Peldarel:
                return "peldarel";
            case Echonet:
                return "echonet";
            default:
                return "Unknown";
        }
    }
}
