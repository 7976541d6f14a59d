/*
 * Parses text to an int and returns the default for null, empty, non-numeric or out-of-range input
 * such as "3000000000".
 */
package jp.co.peldarel.wwapp.helper;

import android.text.TextUtils;

public final class IntParser
{
    public static int parseIntOrDefault(String value, int defaultValue)
    {
        if(TextUtils.isEmpty(value))
        {
            return defaultValue;
        }

        try
        {
            return Integer.parseInt(value);
        }

        catch(NumberFormatException e)
        {
            return defaultValue;
        }
    }
}
