/*
 * Converts temperatures between Fahrenheit integers and Celsius steps of half a degree, and picks
 * a display unit per region.
 */
package jp.co.peldarel.dknetlib.info.impl;

import jp.co.peldarel.dknetlib.convert.Region;

public final class TemperatureCodec {
    public static final int UNIT_UNSET = 1;
    public static final int UNIT_CELSIUS = 2;
    public static final int UNIT_FAHRENHEIT = 3;
    private static final int[] UNITS = {UNIT_UNSET, UNIT_CELSIUS, UNIT_FAHRENHEIT};

    // Positive fractions are rounded up to the next half degree.
    public static double fahrenheitToCelsius(int temperature) {
        // Example: 69°F gives (3700 - 49) / 180 = 20.28, which rounds up to 20.5.
        double temp = ((-49.0d) + ((((double) temperature) - 32.0d) * 100.0d)) / 180.0d;
        // The int cast truncates toward zero, so a negative result has a negative diff and comes
        // back unrounded: 32°F returns about -0.27.
        double diff = temp - ((double) ((int) temp));
        if (0.0d < diff && diff <= 0.5d) {
            temp = ((double) ((int) temp)) + 0.5d;
        }
        if (diff > 0.5d) {
            temp = ((double) ((int) temp)) + 1.0d;
        }
        return temp;
    }

    public static int celsiusToFahrenheit(double temperature) {
        // Example: 20.5°C gives floor((49 + 3690) / 100) + 32 = 37 + 32 = 69, so 69°F survives the
        // round trip.
        return ((int) Math.floor(((49.0d + (180.0d * temperature)) / 100.0d) + 0.0d)) + 32;
    }

    public static int levelForRegion(Region regionType) {
        // Only us uses Fahrenheit; every other region uses Celsius, and UNIT_UNSET is never
        // returned. A null region throws NullPointerException.
        switch (regionType) {
            case us:
                return UNIT_FAHRENHEIT;
            default:
                return UNIT_CELSIUS;
        }
    }

    protected TemperatureCodec() {
    }
}
