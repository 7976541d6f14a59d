/*
 * Converts between flat string maps of device values and typed library objects, in both
 * directions. convert takes a Result and switches on its MessageType to a builder that rewrites
 * the map's codes and wraps it in a Message2 subtype; toLibrary takes a Message2 and turns it back
 * into a Result map. The value codecs come in pairs used in opposite directions:
 * decodeMode/encodeMode, encodeLevel/decodeTemp, encodeAutoSetting/decodeSetting,
 * toRateCode/encodeSlotNumber and encodeTimerValue/encodeDelta. Several builders change the map
 * they get from getValues or getParams in place, while the network builders copy it first.
 * Schedule entries travel as 18-character strings, written by scheduleToMap and cut back into
 * per-field keys by buildScheduleTimerV1.
 */
package jp.co.peldarel.dknetlib.convert;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import jp.co.peldarel.dknetlib.info.Result;
import jp.co.peldarel.dknetlib.info.impl.Message2;
import jp.co.peldarel.dknetlib.info.impl.MessageType;

/**
 * Every helper is static, and the only field is set once at construction, so convert and toLibrary
 * keep no state between calls. Message types that neither switch handles are passed to
 * TokenParser's own convert and toLibrary.
 */
public final class DeviceDataConverter extends TokenParser {
    private final String className = getClass().getName();

    /**
     * Maps one-character fan-rate codes to numbers: "3" to "7" become "1" to "5", "A" becomes "10"
     * and "B" becomes "11". encodeSlotNumber is the reverse. Any other input, including "-" or an
     * empty string, takes the default and also yields "10". convert uses this for the fan-rate
     * keys, and buildScheduleTimerV1 uses it for offset 11 of an entry string.
     */
    private static String toRateCode(String str) {
        String ret;
        switch (str) {
            case "3":
                ret = "1";
                break;

            case "4":
                ret = "2";
                break;

            case "5":
                ret = "3";
                break;

            case "6":
                ret = "4";
                break;

            case "7":
                ret = "5";
                break;

            case "A":
                ret = "10";
                break;

            case "B":
                ret = "11";
                break;

            default:
                ret = "10";
                break;
        }
        return ret;
    }

    /**
     * Always returns exactly result_len integers, however many "/"-separated fields the string
     * has. For example, "5/x/7" with length 4 gives [5, 0, 7, 0], and "1/2/3/4/5" with length 3
     * gives [1, 2, 3]. str must not be null, because split is called on it directly, so callers
     * need the key to be present.
     */
    private static ArrayList<Integer> parseIntList(String str, int result_len) {
        ArrayList<Integer> result = new ArrayList<>();

        // Pre-filling with zeros means a short input leaves trailing zeros, and the set calls
        // below never index past the end of the list.
        for (int i = 0; i < result_len; i++) {
            result.add(0);
        }

        // A limit of -1 keeps trailing empty fields. Each empty or non-numeric field becomes 0
        // through the catch below.
        String[] split = str.split("/", -1);
        int len = result_len;
        int split_len = split.length;
        // Clamps to the shorter of the two lengths, so fields beyond result_len are ignored and a
        // short input does not run past split.
        if (len > split_len) {
            len = split_len;
        }

        for (int i = 0; i < len; i++) {
            try {
                result.set(i, Integer.parseInt(split[i]));
            } catch (NumberFormatException unused) {
                result.set(i, 0);
            }
        }

        return result;
    }

    /**
     * Flattens one DaySchedule into a request map with these keys: "format", "target" holding the
     * slot, and, for each weekday abbreviation, "<abbr>c" with the entry count plus "<abbr><n>"
     * with one encoded entry for n starting at 1. The entry string is the fixed-width layout that
     * buildScheduleTimerV1 cuts apart, so any change to field widths or order here must be made
     * there too.
     */
    private static Result scheduleToMap(jp.co.peldarel.dknetlib.a.a.schedule.DaySchedule daySchedule) {
        jp.co.peldarel.dknetlib.convert.ScheduleTimerSettingRequest response = new jp.co.peldarel.dknetlib.convert.ScheduleTimerSettingRequest();
        HashMap<String, String> map = new HashMap<>();

        String str = "";
        // Only ScheduleFormat.V1 writes "v1"; any other format writes an empty string.
        map.put("format", daySchedule.format == jp.co.peldarel.dknetlib.a.a.schedule.ScheduleFormat.V1 ? "v1" : str);
        map.put("target", String.valueOf(daySchedule.slot));

        // Index i of weekdayAbbreviations both names the map keys and selects the DayOfWeek
        // through fromCode, so key prefixes and days stay aligned.
        for (int dayIndex = 0; dayIndex < 7; dayIndex++) {
            String dayStr = jp.co.peldarel.dknetlib.ScheduleConstants.weekdayAbbreviations.get(dayIndex);
            jp.co.peldarel.dknetlib.a.a.schedule.DayOfWeek dayOfWeek = jp.co.peldarel.dknetlib.a.a.schedule.DayOfWeek.fromCode(dayStr);

            // A count of 0 writes "<abbr>c" = "0" and no entry keys. getEntriesFor must hold at
            // least countFor entries, because get(entryIndex) runs up to that count.
            int entryCount = daySchedule.countFor(dayOfWeek);
            map.put(dayStr + "c", String.valueOf(entryCount));

            if (entryCount != 0) {
                ArrayList<jp.co.peldarel.dknetlib.a.a.schedule.ScheduleEntry> entries = daySchedule.getEntriesFor(dayOfWeek);

                for (int entryIndex = 0; entryIndex < entryCount; entryIndex++) {
                    StringBuffer buffer = new StringBuffer();
                    jp.co.peldarel.dknetlib.a.a.schedule.ScheduleEntry entry = entries.get(entryIndex);
                    jp.co.peldarel.dknetlib.a.a.state.ControlValues stateHolder = entry.settings;
                    jp.co.peldarel.dknetlib.a.a.state.ValueHolder swingHolder = entry.swing;

                    // Fields are appended in order at these character offsets: 0 enabled, 1 power,
                    // 2 mode, 3-6 temperature, 7-10 minutes, 11 fan rate, 12 direction, 13-15
                    // humidity, 16 special mode and 17 special power. Example: enabled, power on,
                    // mode 0, setTemp 250, time 390, fanRate 1, direction 0, humidity 110 and
                    // swing -9 give "1", "1", "1", "25.0", "0390", "3", "0", "A_N", "-", "-",
                    // which is "11125.0039030A_N--" at 18 characters.
                    StringBuffer append = buffer.append(entry.enabled ? "1" : "0");
                    boolean min_on = stateHolder.power;
                    String flagStr = "0";
                    StringBuffer append1 = append.append(min_on ? "1" : flagStr);

                    String str2 = String.valueOf(stateHolder.mode);
                    // encodeMode yields one character for modes 0 to 4 but three characters
                    // ("HUM", "LND") for modes 5 and 6, so those modes append three characters
                    // here.
                    String modeStr = encodeMode(str2);
                    append1.append(modeStr);

                    String tempStr = String.valueOf(stateHolder.setTemp);
                    // decodeTemp is used only to classify the value. L, M or H is padded to four
                    // characters (for example setTemp 0 becomes "M" and then "M000"). "-" or "--"
                    // (setTemp -9) becomes "----". Every other value is rebuilt from the raw
                    // number in tenths.
                    String tempDecoded = decodeTemp(tempStr);
                    String tempMapped;
                    String flagStr2 = "H";
                    String flagStr3 = "M";
                    String flagStr4 = "L";
                    String dash1 = "-";
                    if (!tempDecoded.equals(dash1) && !tempDecoded.equals("--")) {
                        if (tempDecoded.equals(flagStr4) || tempDecoded.equals(flagStr3) || tempDecoded.equals(flagStr2)) {
                            tempMapped = tempDecoded + "000";
                        } else {
                            int parsed;
                            try {
                                // Example: setTemp 250 is parsed to 250 and divided by 10 to give
                                // "25.0", which fills the four temperature offsets. Values from
                                // 100 to 500 all print as four characters, from "10.0" to "50.0".
                                parsed = Integer.parseInt(String.valueOf(stateHolder.setTemp));
                            } catch (NumberFormatException unused) {
                                parsed = 0;
                            }
                            double temp_val = (double) parsed;
                            Double.isNaN(temp_val);
                            tempMapped = String.valueOf(temp_val / 10.0);
                        }
                    } else {
                        tempMapped = "----";
                    }
                    StringBuffer append2 = append1.append(tempMapped);

                    Object[] timeArgs = new Object[1];
                    // The time is written as minutes zero-padded to four digits, so 390 becomes
                    // "0390" and 0 becomes "0000".
                    timeArgs[0] = Integer.valueOf(entry.time.toMinutes());
                    String timeFormatted = String.format("%04d", timeArgs);
                    StringBuffer append3 = append2.append(timeFormatted);

                    String str5 = String.valueOf(stateHolder.fanRate);
                    // encodeSlotNumber turns fan rates 1-5, 10 and 11 into "3"-"7", "A" and "B".
                    // Any other rate becomes "-".
                    String slotStr = encodeSlotNumber(str5);
                    append3.append(slotStr);

                    String str6 = String.valueOf(stateHolder.airflowDirection);
                    // A direction of -9 is written as "-". Other values are written as their
                    // decimal text, which fills a single character only for 0 to 9.
                    if (str6.equals("-9")) {
                        str6 = "-";
                    }
                    append3.append(str6);

                    String str7 = String.valueOf(stateHolder.humidity);
                    // decodeSetting names the special humidity codes, and the chain below shortens
                    // each name to a three-character token: AUTO_L to "A_L", AUTO to "A_N", AUTO_H
                    // to "A_H", CONTINUE to "CNT", and "--" (from -9) to "---".
                    // buildScheduleTimerV1 maps these tokens back to 109, 110, 111, 120 and -9.
                    String humidityValue = decodeSetting(str7);
                    String dataStr;
                    if (humidityValue.equals("AUTO_L")) {
                        dataStr = "A_L";
                    } else if (humidityValue.equals("AUTO")) {
                        dataStr = "A_N";
                    } else if (humidityValue.equals("AUTO_H")) {
                        dataStr = "A_H";
                    } else if (humidityValue.equals("CONTINUE")) {
                        dataStr = "CNT";
                    } else if (humidityValue.equals("--")) {
                        dataStr = "---";
                    } else {
                        Object[] humArgs = new Object[1];
                        // Reached for plain numbers; the original humidity is zero-padded to three
                        // digits, so 50 becomes "050" and 0 becomes "000".
                        humArgs[0] = Integer.valueOf(Integer.parseInt(String.valueOf(stateHolder.humidity)));
                        dataStr = String.format("%03d", humArgs);
                    }
                    StringBuffer append4 = append3.append(dataStr);

                    String str9 = String.valueOf(swingHolder.value);
                    // encodeDelta maps swing values -9, 2, 12 and 13 to "-", "1", "2" and "3"; any
                    // other value is appended as its text.
                    String speedStr = encodeDelta(str9);
                    append4.append(speedStr);

                    String str10 = String.valueOf(swingHolder.value);
                    String dash2 = "-";
                    // Special power is "-" when the swing value is -9 and otherwise the enabled
                    // flag as "1" or "0". When reading back, buildScheduleTimerV1 forces it to "0"
                    // whenever the special mode decodes to -9.
                    append4.append(str10.equals("-9") ? dash2 : swingHolder.enabled ? "1" : "0");

                    StringBuilder keyBuilder = new StringBuilder();
                    keyBuilder.append(dayStr);
                    keyBuilder.append(String.valueOf(entryIndex + 1));
                    // The key is the day abbreviation followed by the 1-based entry index, so the
                    // second entry of a day is stored under "<abbr>2".
                    map.put(keyBuilder.toString(), append4.toString());
                }
            }
        }
        response.setValues(map);
        return response;
    }

    /**
     * Reverses encodeMode for seven codes: "2" to "4", "3" to "1", "4" to "2", "6" to "3", "HUM"
     * to "5" and "LND" to "6". "1" reaches the default and gives "0", which matches
     * encodeMode("0") = "1". Every other code also collapses to "0". A string switch throws
     * NullPointerException on null, so callers must pass a value.
     */
    private static String decodeMode(String str) {
        switch (str) {
            case "2":
                return "4";
            case "3":
                return "1";
            case "4":
                return "2";
            case "6":
                return "3";
            case "HUM":
                return "5";
            case "LND":
                return "6";
            default:
                return "0";
        }
    }

    /**
     * Rewrites only the "pv" value, keeping the text before its first dot, so "3.14" becomes "3".
     * Every other key is kept as is. The map returned by result.getValues() is changed in place
     * and then handed to the new ExtendedState.
     */
    private static Message2 buildBasicInfo(Result result) {
        jp.co.peldarel.dknetlib.a.a.state.ExtendedState response = new jp.co.peldarel.dknetlib.a.a.state.ExtendedState();
        response.setType(result.getType());

        HashMap<String, String> values = result.getValues();
        // Replacing the value of an existing key during entry-set iteration is not a structural
        // change, so the HashMap iterator does not throw. Adding a new key inside this loop would
        // throw ConcurrentModificationException.
        for (Map.Entry<String, String> entry : values.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (!key.equals("pv")) {
                continue;
            }
            // Only the major part of the version is kept
            values.put(key, value.split("\\.")[0]);
        }

        response.setValues(values);
        return response;
    }

    /**
     * Used for schedule-setting messages that are neither a ScheduleTimer nor a DaySchedule. It
     * rewrites message.getParams() in place: any key containing "mod" goes through encodeMode, and
     * any key containing "tmp" goes through decodeTemp. Matching is by substring anywhere in the
     * key. If a key contains both, the second put wins, and it is computed from the original
     * value.
     */
    private static Result toResponseMap(Message2 message) {
        jp.co.peldarel.dknetlib.convert.ScheduleTimerSettingRequest response = new jp.co.peldarel.dknetlib.convert.ScheduleTimerSettingRequest();
        HashMap<String, String> values = message.getParams();

        for (Map.Entry<String, String> entry : values.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (key.indexOf("mod") != -1) {
                values.put(key, encodeMode(value));
            }
            if (key.indexOf("tmp") != -1) {
                values.put(key, decodeTemp(value));
            }
        }

        response.setValues(values);
        return response;
    }

    /**
     * Maps the special-mode character of a V1 entry: "-" to "-9", "1" to "2", "2" to "12" and "3"
     * to "13". Any other string comes back unchanged. encodeDelta is the reverse.
     */
    private static String encodeTimerValue(String str) {
        String ret;
        char c = 65535;
        // The hashCode switch narrows the candidates and equals confirms the match, so a string
        // that only shares a hash leaves c at 65535 and takes the default.
        switch (str.hashCode()) {
            case 45:
                if (str.equals("-")) {
                    c = 0;
                    break;
                }
                break;

            case 49:
                if (str.equals("1")) {
                    c = 1;
                    break;
                }
                break;

            case 50:
                if (str.equals("2")) {
                    c = 2;
                    break;
                }
                break;

            case 51:
                if (str.equals("3")) {
                    c = 3;
                    break;
                }
                break;
        }
        switch (c) {
            case 0:
                ret = "-9";
                break;

            case 1:
                ret = "2";
                break;

            case 2:
                ret = "12";
                break;

            case 3:
                ret = "13";
                break;

            default:
                ret = str;
                break;
        }
        return ret;
    }

    /**
     * Drops "ret" and rewrites the rest of result.getValues() in place. htemp and otemp become
     * tenths as whole numbers, for example "23.5" becomes "235" and "-3.2" becomes "-32". hhum
     * goes through encodeAutoSetting. Any other key keeps its value.
     */
    private static Message2 buildSensorInfo(Result result) {
        jp.co.peldarel.dknetlib.a.a.state.ExtendedState response = new jp.co.peldarel.dknetlib.a.a.state.ExtendedState();
        response.setType(result.getType());

        HashMap<String, String> values = result.getValues();
        if (values.containsKey("ret")) {
            values.remove("ret");
        }

        for (Map.Entry<String, String> entry : values.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            String convertedValue;
            char c = 65535;
            switch (key.hashCode()) {
                case 3201944:
                    if (key.equals("hhum")) {
                        c = 2;
                        break;
                    }
                    break;
                case 99602492:
                    if (key.equals("htemp")) {
                        c = 0;
                        break;
                    }
                    break;
                case 106067139:
                    if (key.equals("otemp")) {
                        c = 1;
                        break;
                    }
                    break;
            }
            switch (c) {
                case 0:
                case 1:
                    try {
                        // The int cast truncates toward zero, so "23.59" gives 235. A non-numeric
                        // reading such as "-" or "--" throws NumberFormatException and is stored
                        // as "-".
                        convertedValue = String.valueOf((int)(Double.parseDouble(value) * 10.0));
                    } catch (NumberFormatException unused2) {
                        convertedValue = "-";
                    }
                    break;
                case 2:
                    convertedValue = encodeAutoSetting(value);
                    break;
                default:
                    // continue skips the put below, so keys outside the three listed keep their
                    // original value.
                    continue;
            }
            values.put(key, convertedValue);
        }

        response.setValues(values);
        return response;
    }

    /**
     * Copies the entries into a fresh map before removing "ret", so the map returned by
     * result.getValues() is left unchanged. All other values pass through verbatim into a
     * FixedMessage.
     */
    private static Message2 buildNetFixed(Result result) {
        jp.co.peldarel.dknetlib.info.impl.FixedMessage response = new jp.co.peldarel.dknetlib.info.impl.FixedMessage();
        HashMap<String, String> values = new HashMap<>();

        HashMap<String, String> resultValues = result.getValues();
        for (Map.Entry<String, String> entry : resultValues.entrySet()) {
            values.put(entry.getKey(), entry.getValue());
        }

        if (values.containsKey("ret")) {
            values.remove("ret");
        }

        response.setValues(values);
        return response;
    }

    /**
     * A numeric input is scaled to whole tenths, so "25.5" becomes "255" and "18" becomes "180". A
     * non-numeric input is treated as a level name: LL, L, M, H and HH become -2 to 2. Anything
     * else, such as "--", "-" or an empty string, becomes "-9". decodeTemp reverses this for 100
     * to 500 and for the level codes. A numeric "0" also yields "0", the same code as "M".
     */
    private static String encodeLevel(String str) {
        String ret;
        try {
            double d = Double.parseDouble(str);
            ret = String.valueOf((int) (d * 10.0));
        } catch (NumberFormatException unused) {
            char c = 65535;
            switch (str.hashCode()) {
                case 72:
                    if (str.equals("H")) {
                        c = 3;
                        break;
                    }
                    break;
                case 76:
                    if (str.equals("L")) {
                        c = 1;
                        break;
                    }
                    break;
                case 77:
                    if (str.equals("M")) {
                        c = 2;
                        break;
                    }
                    break;
                case 1440:
                    if (str.equals("--")) {
                        c = 5;
                        break;
                    }
                    break;
                case 2304:
                    if (str.equals("HH")) {
                        c = 4;
                        break;
                    }
                    break;
                case 2432:
                    if (str.equals("LL")) {
                        c = 0;
                        break;
                    }
                    break;
            }
            switch (c) {
                case 0:
                    ret = "-2";
                    break;

                case 1:
                    ret = "-1";
                    break;

                case 2:
                    ret = "0";
                    break;

                case 3:
                    ret = "1";
                    break;

                case 4:
                    ret = "2";
                    break;

                default:
                    ret = "-9";
                    break;
            }
        }

        return ret;
    }

    /**
     * Same copy-then-drop-"ret" step as buildNetFixed, but the copy is wrapped in a FluidMessage.
     */
    private static Message2 buildNetFluid(Result result) {
        jp.co.peldarel.dknetlib.info.impl.FluidMessage response = new jp.co.peldarel.dknetlib.info.impl.FluidMessage();
        HashMap<String, String> values = new HashMap<>();

        HashMap<String, String> resultValues = result.getValues();
        for (Map.Entry<String, String> entry : resultValues.entrySet()) {
            values.put(entry.getKey(), entry.getValue());
        }

        if (values.containsKey("ret")) {
            values.remove("ret");
        }

        response.setValues(values);
        return response;
    }

    /**
     * Maps humidity names to numeric codes: "-" and "--" to "-9", AUTO_L to "109", AUTO to "110",
     * AUTO_H to "111" and CONTINUE to "120". Any other string, such as "45", comes back unchanged.
     * decodeSetting reverses these codes.
     */
    private static String encodeAutoSetting(String str) {
        String ret;
        char c = 65535;
        switch (str.hashCode()) {
            case 45:
                if (str.equals("-")) {
                    c = 0;
                    break;
                }
                break;

            case 1440:
                if (str.equals("--")) {
                    c = 1;
                    break;
                }
                break;

            case 2020783:
                if (str.equals("AUTO")) {
                    c = 3;
                    break;
                }
                break;

            case 215424167:
                if (str.equals("CONTINUE")) {
                    c = 5;
                    break;
                }
                break;

            case 1941975480:
                if (str.equals("AUTO_H")) {
                    c = 4;
                    break;
                }
                break;

            case 1941975484:
                if (str.equals("AUTO_L")) {
                    c = 2;
                    break;
                }
                break;
        }
        switch (c) {
            case 0:
            case 1:
                ret = "-9";
                break;

            case 2:
                ret = "109";
                break;

            case 3:
                ret = "110";
                break;

            case 4:
                ret = "111";
                break;

            case 5:
                ret = "120";
                break;

            default:
                ret = str;
                break;
        }

        return ret;
    }

    /**
     * Same copy-then-drop-"ret" step as buildNetFixed, wrapped in a NetworkInfo.
     */
    private static Message2 buildNetworkSetting(Result result) {
        jp.co.peldarel.dknetlib.network.NetworkInfo response = new jp.co.peldarel.dknetlib.network.NetworkInfo();
        HashMap<String, String> values = new HashMap<>();

        HashMap<String, String> resultValues = result.getValues();
        for (Map.Entry<String, String> entry : resultValues.entrySet()) {
            values.put(entry.getKey(), entry.getValue());
        }

        if (values.containsKey("ret")) {
            values.remove("ret");
        }

        response.setValues(values);
        return response;
    }

    /**
     * Maps codes "0" to "6" to "1", "3", "4", "6", "2", "HUM" and "LND"; any other string is
     * returned unchanged. decodeMode reverses each of these, for example encodeMode("3") = "6" and
     * decodeMode("6") = "3".
     */
    private static String encodeMode(String str) {
        String ret;
        switch (str) {
            case "0":
                ret = "1";
                break;

            case "1":
                ret = "3";
                break;

            case "2":
                ret = "4";
                break;

            case "3":
                ret = "6";
                break;

            case "4":
                ret = "2";
                break;

            case "5":
                ret = "HUM";
                break;

            case "6":
                ret = "LND";
                break;

            default:
                ret = str;
                break;
        }

        return ret;
    }

    /**
     * Reads the legacy schedule in one of two input shapes. When "c" is present, it holds a count
     * of timer records "t<n>_*", and each record has a seven-character weekday mask that fans it
     * out into one ScheduleEntry per marked day. Otherwise, per-day counts "<abbr>c" and keys
     * "<abbr><n>_en/_pow/_mod/_tmp/_time" give the entries directly. Either way, all entries go
     * into one DaySchedule placed at index 0 of the timer's entries.
     */
    private static jp.co.peldarel.dknetlib.a.a.schedule.ScheduleTimer buildScheduleTimer(Result result) {
        jp.co.peldarel.dknetlib.a.a.schedule.ScheduleTimer response = new jp.co.peldarel.dknetlib.a.a.schedule.ScheduleTimer(jp.co.peldarel.dknetlib.a.a.schedule.ScheduleFormat.LEGACY, "", 0, 0, true);
        HashMap<String, String> param = result.getValues();

        jp.co.peldarel.dknetlib.a.a.schedule.DaySchedule daySchedule = new jp.co.peldarel.dknetlib.a.a.schedule.DaySchedule(0, "", jp.co.peldarel.dknetlib.a.a.schedule.ScheduleFormat.LEGACY);
        if (result.getValues().containsKey("c")) {
            int parsed;
            try {
                // A non-numeric "c" gives 0 records, so the timer gets an empty DaySchedule.
                parsed = Integer.parseInt(param.get("c"));
            } catch (NumberFormatException unused) {
                parsed = 0;
            }

            int n = 0;

            while (n < parsed) {
                String weekKey = "t" + String.valueOf(n + 1) + "_wk";
                // The mask needs at least seven characters, and character i matches
                // weekdayAbbreviations index i. A mask of "1000001" copies the same record into
                // entries for index 0 and index 6.
                String daysStr = param.get(weekKey);

                for (int dayIndex = 0; dayIndex < 7; dayIndex++) {
                    if (String.valueOf(daysStr.charAt(dayIndex)).equals("1")) {
                        String abbr = jp.co.peldarel.dknetlib.ScheduleConstants.weekdayAbbreviations.get(dayIndex);
                        jp.co.peldarel.dknetlib.a.a.schedule.ScheduleEntry entry = new jp.co.peldarel.dknetlib.a.a.schedule.ScheduleEntry(jp.co.peldarel.dknetlib.a.a.schedule.DayOfWeek.fromCode(abbr));

                        String enKey = "t" + String.valueOf(n + 1) + "_ena";
                        // The enable key here ends in "_ena", while the per-day shape below uses
                        // "_en". Both are read with get and then equals, so the key must be
                        // present.
                        if (param.get(enKey).equals("1")) {
                            entry.enabled = true;
                        } else {
                            entry.enabled = false;
                        }

                        HashMap<String, String> values = new HashMap<>();

                        String powKey = "t" + String.valueOf(n + 1) + "_pow";
                        values.put("pow", param.get(powKey));

                        // This shape passes only "pow" to applyMain; no mode or temperature key is
                        // supplied.
                        entry.applyMain(values);

                        String timeKey = "t" + String.valueOf(n + 1) + "_time";
                        // The time must be an integer string. parseInt failures are not caught
                        // here, so a bad "_time" ends the whole conversion with
                        // NumberFormatException.
                        entry.setTime(Integer.parseInt(param.get(timeKey)));

                        daySchedule.addEntry(entry);
                    }
                }
                n++;
            }
        } else {
            for (int dayIndex = 0; dayIndex < 7; dayIndex++) {
                String abbr = jp.co.peldarel.dknetlib.ScheduleConstants.weekdayAbbreviations.get(dayIndex);

                int entryCountToParse;
                String entryCountKey = abbr + "c";
                // A missing count key makes parseInt(null) throw NumberFormatException, which the
                // catch turns into 0, so that day gets no entries.
                String entryCountStr = param.get(entryCountKey);
                try {
                    entryCountToParse = Integer.parseInt(entryCountStr);
                } catch (NumberFormatException unused2) {
                    entryCountToParse = 0;
                }

                int n = 0;
                while (n < entryCountToParse) {
                    jp.co.peldarel.dknetlib.a.a.schedule.ScheduleEntry entry = new jp.co.peldarel.dknetlib.a.a.schedule.ScheduleEntry(jp.co.peldarel.dknetlib.a.a.schedule.DayOfWeek.fromCode(abbr));

                    String enKey = abbr + String.valueOf(n + 1) + "_en";
                    String enValue = param.get(enKey);
                    if (enValue.equals("1")) {
                        entry.enabled = true;
                    } else {
                        entry.enabled = false;
                    }

                    HashMap<String, String> values = new HashMap<>();

                    String powKey = abbr + String.valueOf(n + 1) + "_pow";
                    values.put("pow", param.get(powKey));

                    String modKey = abbr + String.valueOf(n + 1) + "_mod";
                    // Mode and temperature are converted the same way convert handles control
                    // info: decodeMode maps "6" to "3", and encodeLevel maps "22.0" to "220" or
                    // "L" to "-1".
                    String modDecoded = decodeMode(param.get(modKey));
                    values.put("mod", modDecoded);

                    String tmpKey = abbr + String.valueOf(n + 1) + "_tmp";
                    String tmpEncoded = encodeLevel(param.get(tmpKey));
                    values.put("tmp", tmpEncoded);

                    entry.applyMain(values);

                    String timeKey = abbr + String.valueOf(n + 1) + "_time";
                    String timeStr = param.get(timeKey);
                    entry.setTime(Integer.parseInt(timeStr));

                    daySchedule.addEntry(entry);
                    n++;
                }
            }
        }

        // add(0, ...) puts this DaySchedule first, ahead of any entries the ScheduleTimer already
        // holds.
        response.entries.add(0, daySchedule);
        return response;
    }

    /**
     * When the integer part of the value lies between 100 and 500, it is divided by 10: "250"
     * becomes "25.0". Because only the integer part is used, "250.7" also gives "25.0". Otherwise
     * the exact strings "-2" to "2" become LL, L, M, H and HH, and "-9" becomes "--". Other
     * numbers such as "50" or "600", and any non-numeric string, come back unchanged. The level
     * match uses the original text, so "0.0" is not turned into "M".
     */
    private static String decodeTemp(String str) {
        String result;
        try {
            double parsed = Double.parseDouble(str);
            int intVal = (int) parsed;
            if (intVal >= 100 && intVal <= 500) {
                result = String.valueOf(intVal / 10.0);
            } else {
                char c = 65535;
                switch (str.hashCode()) {
                    case 48:
                        if (str.equals("0")) {
                            c = 2;
                            break;
                        }
                        break;
                    case 49:
                        if (str.equals("1")) {
                            c = 3;
                            break;
                        }
                        break;
                    case 50:
                        if (str.equals("2")) {
                            c = 4;
                            break;
                        }
                        break;
                    case 1444:
                        if (str.equals("-1")) {
                            c = 1;
                            break;
                        }
                        break;
                    case 1445:
                        if (str.equals("-2")) {
                            c = 0;
                            break;
                        }
                        break;
                    case 1452:
                        if (str.equals("-9")) {
                            c = 5;
                            break;
                        }
                        break;
                }
                switch (c) {
                    case 0:
                        result = "LL";
                        break;
                    case 1:
                        result = "L";
                        break;
                    case 2:
                        result = "M";
                        break;
                    case 3:
                        result = "H";
                        break;
                    case 4:
                        result = "HH";
                        break;
                    case 5:
                        result = "--";
                        break;
                    default:
                        result = str;
                        break;
                }
            }
        } catch (NumberFormatException unused) {
            result = str;
        }
        return result;
    }

    /**
     * Reads the V1 schedule in one of two shapes. When "active_no" is present, a ScheduleTimer is
     * built from active_no, scdl_per_day, en_scdltimer, format and f_detail, with the raw map
     * attached. Otherwise each 18-character day entry "<abbr><n>" is split into per-field keys
     * that are added to the same map, and the default V1 timer receives the enlarged map.
     */
    private static jp.co.peldarel.dknetlib.a.a.schedule.ScheduleTimer buildScheduleTimerV1(Result result) {
        jp.co.peldarel.dknetlib.a.a.schedule.ScheduleTimer response = new jp.co.peldarel.dknetlib.a.a.schedule.ScheduleTimer(jp.co.peldarel.dknetlib.a.a.schedule.ScheduleFormat.V1, "", 0, 6, true);
        HashMap<String, String> originalValues = result.getValues();

        if (originalValues.containsKey("active_no")) {
            int parsedActive;
            try {
                parsedActive = Integer.parseInt(originalValues.get("active_no"));
            } catch (NumberFormatException | NullPointerException unused) {
                parsedActive = 0;
            }

            int parsedScdlPerDay;
            try {
                parsedScdlPerDay = Integer.parseInt(originalValues.get("scdl_per_day"));
            } catch (NumberFormatException | NullPointerException unused2) {
                parsedScdlPerDay = 6;
            }

            boolean enabledFlag;
            try {
                // XOR with true negates the comparison, so the timer is enabled unless the value
                // is exactly "0". A missing key throws NullPointerException on equals, and the
                // catch then defaults to enabled.
                enabledFlag = true ^ originalValues.get("en_scdltimer").equals("0");
            } catch (NullPointerException unused3) {
                enabledFlag = true;
            }

            int format = jp.co.peldarel.dknetlib.a.a.schedule.ScheduleFormat.parse(originalValues.get("format"));

            jp.co.peldarel.dknetlib.a.a.schedule.ScheduleTimer scheduleTimer = new jp.co.peldarel.dknetlib.a.a.schedule.ScheduleTimer(
                    format, originalValues.get("f_detail"), parsedActive,
                    parsedScdlPerDay, enabledFlag);
            scheduleTimer.setValues(originalValues);
            response = scheduleTimer;
        } else {
            for (int dayIndex = 0; dayIndex < 7; dayIndex++) {
                String abbr = jp.co.peldarel.dknetlib.ScheduleConstants.weekdayAbbreviations.get(dayIndex);
                int count = 0;
                try {
                    // parseInt(null) also throws NumberFormatException, so a missing count leaves
                    // count at 0 and the day is skipped.
                    count = Integer.parseInt(originalValues.get(abbr + "c"));
                } catch (NumberFormatException ignored) {
                }

                for (int n = 0; n < count; n++) {
                    // Entries shorter than 18 characters produce no derived keys. The entry key
                    // must exist, because length() is called on the value returned by get.
                    String rawEntry = originalValues.get(abbr + String.valueOf(n + 1));
                    // Fixed-width entry: enable, power, mode, temperature, time, fan rate,
                    // fan direction, humidity, special mode, special power
                    if (rawEntry.length() >= 18) {
                        originalValues.put(abbr + String.valueOf(n + 1) + "_en", rawEntry.substring(0, 1));
                        originalValues.put(abbr + String.valueOf(n + 1) + "_pow", rawEntry.substring(1, 2));
                        // Only one character is read for the mode, then decodeMode maps it back,
                        // so "1" becomes "0".
                        originalValues.put(abbr + String.valueOf(n + 1) + "_mod", decodeMode(rawEntry.substring(2, 3)));

                        String tempPart = rawEntry.substring(3, 4);
                        // When offset 3 is H, M or L, that letter alone is the temperature (from
                        // "M000", "M" becomes "0"). Otherwise offsets 3-6 are read as a number
                        // ("25.0" becomes "250"), and "----" falls to encodeLevel's default of
                        // "-9".
                        if (tempPart.equals("H") || tempPart.startsWith("M") || tempPart.startsWith("L")) {
                            tempPart = rawEntry.substring(3, 4);
                        } else {
                            tempPart = rawEntry.substring(3, 7);
                        }
                        originalValues.put(abbr + String.valueOf(n + 1) + "_tmp", encodeLevel(tempPart));

                        String timeStr = rawEntry.substring(7, 11);
                        // The four time digits are kept as zero-padded minutes text, such as
                        // "0390". A dash in the field is replaced by "0000".
                        if (timeStr.isEmpty() || timeStr.contains("-") || timeStr.length() < 4) {
                            timeStr = "0000";
                        }
                        originalValues.put(abbr + String.valueOf(n + 1) + "_time", timeStr);

                        // The fan-rate character goes through toRateCode, so "3" becomes "1" and
                        // "A" becomes "10"; "-" also becomes "10".
                        originalValues.put(abbr + String.valueOf(n + 1) + "_fr", toRateCode(rawEntry.substring(11, 12)));

                        String fdKey = abbr + String.valueOf(n + 1) + "_fd";
                        String fdStr = rawEntry.substring(12, 13);
                        String localStr7 = "-";
                        // A dash in the direction character is turned back into "-9", which
                        // reverses what scheduleToMap writes.
                        if (fdStr.equals(localStr7)) {
                            fdStr = "-9";
                        }
                        originalValues.put(fdKey, fdStr);

                        String humKey = abbr + String.valueOf(n + 1) + "_hum";
                        String humValue = rawEntry.substring(13, 16);
                        char c = 65535;
                        // The humidity tokens map back to the codes encodeAutoSetting uses. Any
                        // other three-character value, such as "050", is stored with its leading
                        // zero.
                        switch (humValue) {
                            case "A_H":
                                c = 2; break;
                            case "A_L":
                                c = 0; break;
                            case "A_N":
                                c = 1; break;
                            case "CNT":
                                c = 3; break;
                            case "---":
                                c = 4; break;
                            default:
                                break;
                        }
                        switch (c) {
                            case 0:  humValue = "109"; break;
                            case 1:  humValue = "110"; break;
                            case 2:  humValue = "111"; break;
                            case 3:  humValue = "120"; break;
                            case 4:  humValue = "-9";  break;
                            default: break;
                        }
                        originalValues.put(humKey, humValue);

                        String spmKey = abbr + String.valueOf(n + 1) + "_spmod";
                        originalValues.put(spmKey, encodeTimerValue(rawEntry.substring(16, 17)));

                        String sppowKey = abbr + String.valueOf(n + 1) + "_sppow";
                        // The special-mode character is decoded a second time to choose the
                        // special-power value: when it decodes to "-9", power is forced to "0";
                        // otherwise the character at offset 17 is stored.
                        String spmValue = encodeTimerValue(rawEntry.substring(16, 17));
                        String spmPowValue;
                        if (spmValue.equals("-9")) {
                            spmPowValue = "0";
                        } else {
                            spmPowValue = rawEntry.substring(17, 18);
                        }
                        originalValues.put(sppowKey, spmPowValue);
                    }
                }
            }
            // Example: "11125.0039030A_N--" under "<abbr>1" adds _en "1", _pow "1", _mod "0", _tmp
            // "250", _time "0390", _fr "1", _fd "0", _hum "110", _spmod "-9" and _sppow "0". The
            // raw entry keys stay in the map beside these.
            response.setValues(originalValues);
        }

        return response;
    }

    /**
     * A number from 1 to 100 comes back as its truncated integer text, so "45.7" becomes "45". The
     * exact strings "-9", "109", "110", "111" and "120" become "--", AUTO_L, AUTO, AUTO_H and
     * CONTINUE. Anything else, including "0", "109.0" and any non-numeric text, comes back
     * unchanged.
     */
    private static String decodeSetting(String str) {
        try {
            int power = (int) Double.parseDouble(str);
            if (power > 0 && power <= 100) {
                return String.valueOf(power);
            }
            char c = 65535;
            switch (str) {
                case "-9":
                    c = 4;
                    break;
                case "109":
                    c = 0;
                    break;
                case "110":
                    c = 1;
                    break;
                case "111":
                    c = 2;
                    break;
                case "120":
                    c = 3;
                    break;
                default:
                    break;
            }
            String result;
            switch (c) {
                case 0:
                    result = "AUTO_L";
                    break;
                case 1:
                    result = "AUTO";
                    break;
                case 2:
                    result = "AUTO_H";
                    break;
                case 3:
                    result = "CONTINUE";
                    break;
                case 4:
                    result = "--";
                    break;
                default:
                    result = str;
                    break;
            }
            return result;
        } catch (NumberFormatException unused) {
            return str;
        }
    }

    /**
     * Builds up to three tables keyed by ScheduleLevel. PRIMARY uses the 24-value daily lists,
     * with the current day in slot 0 and prev_1 to prev_6 in slots 1 to 6. SECONDARY uses two
     * 14-value weekly lists. TERTIARY uses the 12-value yearly lists. Each table is added only
     * when its trigger keys exist, and every list is parsed from "/"-separated text by
     * parseIntList.
     */
    private static jp.co.peldarel.dknetlib.schedule.ScheduleConfig buildPowerUse(Result result) {
        jp.co.peldarel.dknetlib.schedule.ScheduleConfig response = new jp.co.peldarel.dknetlib.schedule.ScheduleConfig();
        response.setType(result.getType());
        HashMap<String, String> values = result.getValues();

        String coolKey = "curr_day_cool";
        String heatKey = "curr_day_heat";
        // Both current-day keys are required. Without them no PRIMARY table is built, even if
        // previous-day keys exist.
        if (values.containsKey(coolKey) && values.containsKey(heatKey)) {
            jp.co.peldarel.dknetlib.schedule.DaySchedule daySchedule = new jp.co.peldarel.dknetlib.schedule.DaySchedule(jp.co.peldarel.dknetlib.schedule.ScheduleLevel.PRIMARY);
            jp.co.peldarel.dknetlib.schedule.MinuteSum current = new jp.co.peldarel.dknetlib.schedule.MinuteSum(parseIntList(values.get(coolKey), 24));
            jp.co.peldarel.dknetlib.schedule.MinuteSum current2 = new jp.co.peldarel.dknetlib.schedule.MinuteSum(parseIntList(values.get(heatKey), 24));
            jp.co.peldarel.dknetlib.schedule.ScheduleSlot slot = new jp.co.peldarel.dknetlib.schedule.ScheduleSlot(jp.co.peldarel.dknetlib.schedule.ScheduleLevel.PRIMARY, current, current2);
            daySchedule.setAt(0, slot);

            // Slot i is filled from prev_<i>day_cool and prev_<i>day_heat. If either key is
            // missing, that slot is left unset and the loop still reads the later days.
            for (int i = 1; i < 7; i++) {
                StringBuilder cKeyBuilder = new StringBuilder();
                cKeyBuilder.append("prev_");
                cKeyBuilder.append(String.valueOf(i));
                cKeyBuilder.append("day_cool");
                String cKey = cKeyBuilder.toString();

                StringBuilder hKeyBuilder = new StringBuilder();
                hKeyBuilder.append("prev_");
                hKeyBuilder.append(String.valueOf(i));
                hKeyBuilder.append("day_heat");
                String hKey = hKeyBuilder.toString();

                if (values.containsKey(cKey) && values.containsKey(hKey)) {
                    jp.co.peldarel.dknetlib.schedule.MinuteSum cool = new jp.co.peldarel.dknetlib.schedule.MinuteSum(parseIntList(values.get(cKey), 24));
                    jp.co.peldarel.dknetlib.schedule.MinuteSum heat = new jp.co.peldarel.dknetlib.schedule.MinuteSum(parseIntList(values.get(hKey), 24));
                    jp.co.peldarel.dknetlib.schedule.ScheduleSlot slot2 = new jp.co.peldarel.dknetlib.schedule.ScheduleSlot(jp.co.peldarel.dknetlib.schedule.ScheduleLevel.PRIMARY, cool, heat);
                    daySchedule.setAt(i, slot2);
                }
            }

            response.setSchedule(jp.co.peldarel.dknetlib.schedule.ScheduleLevel.PRIMARY, daySchedule);
        }

        if (values.containsKey("s_dayw")) {
            // The first day of the week comes from the JVM's default locale. The value 2 is
            // Calendar.MONDAY, so the index arithmetic below depends on the locale.
            int firstDayOfWeek = Calendar.getInstance().getFirstDayOfWeek();
            boolean isMondayStart = firstDayOfWeek == 2;

            jp.co.peldarel.dknetlib.schedule.DaySchedule daySchedule2 = new jp.co.peldarel.dknetlib.schedule.DaySchedule(jp.co.peldarel.dknetlib.schedule.ScheduleLevel.SECONDARY);

            // A missing or non-numeric s_dayw leaves parsed at 0.
            int parsed = 0;
            try {
                parsed = Integer.parseInt(values.get("s_dayw"));
            } catch (NumberFormatException ignored) {
            }

            // week_heat and week_cool must be present whenever s_dayw is, because parseIntList is
            // given their values directly. Each list is padded or cut to 14 values.
            ArrayList<Integer> heat = parseIntList(values.get("week_heat"), 14);
            ArrayList<Integer> cool = parseIntList(values.get("week_cool"), 14);

            ArrayList<Integer> heatWeek = new ArrayList<>();
            ArrayList<Integer> coolWeek = new ArrayList<>();

            // This picks the top index of the seven-value run. Example: with a Sunday start and
            // parsed 3, startIdx is 10 and the run covers indexes 10 down to 4. With a Monday
            // start and parsed 3, startIdx is 9 and the run covers 9 down to 3. With a Monday
            // start and parsed 0, startIdx is 13 and the run covers 13 down to 7.
            int startIdx = isMondayStart ? (parsed - 1) + 7 : parsed + 7;
            if (isMondayStart && parsed == 0) {
                startIdx = 13;
            }

            // The loop reads exactly seven values, from startIdx downward. parsed must stay from 0
            // to 6: a Sunday-start value of 7 would give startIdx 14, which is past the 14-element
            // lists.
            for (int i = startIdx; i > startIdx - 7; i--) {
                heatWeek.add(heat.get(i));
                coolWeek.add(cool.get(i));
            }

            ArrayList<Integer> reverseHeat = new ArrayList<>();
            ArrayList<Integer> reverseCool = new ArrayList<>();

            // This run goes from startReverseIdx down to 0. With a Sunday start and parsed 3, it
            // reads indexes 3, 2, 1 and 0. With a Monday start and parsed 0, it reads 6 down to 0,
            // which is seven values.
            int startReverseIdx = isMondayStart ? parsed - 1 : parsed;
            if (isMondayStart && parsed == 0) {
                startReverseIdx = 6;
            }

            for (int i = startReverseIdx; i >= 0; i--) {
                reverseHeat.add(heat.get(i));
                reverseCool.add(cool.get(i));
            }

            // Short runs are padded with trailing zeros up to seven values, so both SECONDARY
            // slots hold lists of the same length. For example, four values get three zeros.
            if (reverseHeat.size() < 7) {
                int size = reverseHeat.size();
                for (int j = 0; j < 7 - size; j++) {
                    reverseHeat.add(0);
                }
            }

            if (reverseCool.size() < 7) {
                int size2 = reverseCool.size();
                for (int j = 0; j < 7 - size2; j++) {
                    reverseCool.add(0);
                }
            }

            jp.co.peldarel.dknetlib.schedule.MinuteSum coolSum = new jp.co.peldarel.dknetlib.schedule.MinuteSum(reverseCool);
            jp.co.peldarel.dknetlib.schedule.MinuteSum heatSum = new jp.co.peldarel.dknetlib.schedule.MinuteSum(reverseHeat);
            jp.co.peldarel.dknetlib.schedule.ScheduleSlot slot3 = new jp.co.peldarel.dknetlib.schedule.ScheduleSlot(jp.co.peldarel.dknetlib.schedule.ScheduleLevel.SECONDARY, coolSum, heatSum);
            // Slot 0 takes the run from the low indexes, newest index first. Slot 1 takes the
            // seven values read from the upper run.
            daySchedule2.setAt(0, slot3);

            jp.co.peldarel.dknetlib.schedule.MinuteSum coolWeekSum = new jp.co.peldarel.dknetlib.schedule.MinuteSum(coolWeek);
            jp.co.peldarel.dknetlib.schedule.MinuteSum heatWeekSum = new jp.co.peldarel.dknetlib.schedule.MinuteSum(heatWeek);
            jp.co.peldarel.dknetlib.schedule.ScheduleSlot slot4 = new jp.co.peldarel.dknetlib.schedule.ScheduleSlot(jp.co.peldarel.dknetlib.schedule.ScheduleLevel.SECONDARY, coolWeekSum, heatWeekSum);
            daySchedule2.setAt(1, slot4);

            response.setSchedule(jp.co.peldarel.dknetlib.schedule.ScheduleLevel.SECONDARY, daySchedule2);
        }

        String yearCoolKey = "curr_year_cool";
        String yearHeatKey = "curr_year_heat";
        // The prev_year keys are not checked here; they must be present whenever the current-year
        // keys are, because parseIntList is given their values directly.
        if (values.containsKey(yearCoolKey) && values.containsKey(yearHeatKey)) {
            jp.co.peldarel.dknetlib.schedule.DaySchedule daySchedule3 = new jp.co.peldarel.dknetlib.schedule.DaySchedule(jp.co.peldarel.dknetlib.schedule.ScheduleLevel.TERTIARY);
            jp.co.peldarel.dknetlib.schedule.MinuteSum yearCool = new jp.co.peldarel.dknetlib.schedule.MinuteSum(parseIntList(values.get(yearCoolKey), 12));
            jp.co.peldarel.dknetlib.schedule.MinuteSum yearHeat = new jp.co.peldarel.dknetlib.schedule.MinuteSum(parseIntList(values.get(yearHeatKey), 12));
            jp.co.peldarel.dknetlib.schedule.ScheduleSlot slotYear = new jp.co.peldarel.dknetlib.schedule.ScheduleSlot(jp.co.peldarel.dknetlib.schedule.ScheduleLevel.TERTIARY, yearCool, yearHeat);
            daySchedule3.setAt(0, slotYear);

            jp.co.peldarel.dknetlib.schedule.MinuteSum prevYearCool = new jp.co.peldarel.dknetlib.schedule.MinuteSum(parseIntList(values.get("prev_year_cool"), 12));
            jp.co.peldarel.dknetlib.schedule.MinuteSum prevYearHeat = new jp.co.peldarel.dknetlib.schedule.MinuteSum(parseIntList(values.get("prev_year_heat"), 12));
            jp.co.peldarel.dknetlib.schedule.ScheduleSlot slotPrevYear = new jp.co.peldarel.dknetlib.schedule.ScheduleSlot(jp.co.peldarel.dknetlib.schedule.ScheduleLevel.TERTIARY, prevYearCool, prevYearHeat);
            daySchedule3.setAt(1, slotPrevYear);

            response.setSchedule(jp.co.peldarel.dknetlib.schedule.ScheduleLevel.TERTIARY, daySchedule3);
        }

        return response;
    }

    /**
     * Reverses toRateCode: "1" to "5" become "3" to "7", "10" becomes "A" and "11" becomes "B".
     * Any other fan rate becomes "-".
     */
    private static String encodeSlotNumber(String str) {
        String ret;
        switch (str) {
            case "1":
                ret = "3";
                break;

            case "2":
                ret = "4";
                break;

            case "3":
                ret = "5";
                break;

            case "4":
                ret = "6";
                break;

            case "5":
                ret = "7";
                break;

            case "10":
                ret = "A";
                break;

            case "11":
                ret = "B";
                break;

            default:
                ret = "-";
                break;
        }

        return ret;
    }

    /**
     * The header keys type, mode and max_pow are required. A missing or non-numeric mode or
     * max_pow throws NumberFormatException out of this method. The config is enabled only when
     * mode is exactly "1", and level is mode parsed as a number. The raw map is attached, then
     * per-day entries are added.
     */
    private static jp.co.peldarel.dknetlib.demand.DemandConfig buildDemand(Result result) {
        HashMap<String, String> values = result.getValues();

        jp.co.peldarel.dknetlib.demand.DemandType type = jp.co.peldarel.dknetlib.demand.DemandType.parse(values.get("type"));

        boolean enabled = values.get("mode").equals("1");

        int level = Integer.parseInt(values.get("mode"));

        int maxPower = Integer.parseInt(values.get("max_pow"));

        jp.co.peldarel.dknetlib.demand.DemandConfig setting = new jp.co.peldarel.dknetlib.demand.DemandConfig(type, enabled, level, maxPower);
        setting.setValues(values);

        for (int i = 0; i < 7; i++) {
            String abbr = jp.co.peldarel.dknetlib.ScheduleConstants.weekdayAbbreviations.get(i);

            String countKey = abbr + "c";
            String countStr = values.get(countKey);
            int entryCount;
            try {
                entryCount = Integer.parseInt(countStr);
            } catch (NumberFormatException unused) {
                entryCount = 0;
            }

            // Entry keys are 1-based, "<abbr><n>_en", "_t" and "_p". "_en" must exist because
            // equals is called on it, while a missing or bad "_t" or "_p" defaults to 0.
            for (int n = 1; n <= entryCount; n++) {
                String keyPrefix = abbr + String.valueOf(n);

                jp.co.peldarel.dknetlib.demand.DemandEntry s = new jp.co.peldarel.dknetlib.demand.DemandEntry();
                s.setState(abbr);

                String enKey = keyPrefix + "_en";
                String enStr = values.get(enKey);
                s.enabled = enStr.equals("1");

                int timeValue;
                String timeKey = keyPrefix + "_t";
                try {
                    timeValue = Integer.parseInt(values.get(timeKey));
                } catch (NumberFormatException | NullPointerException exceptionInstance) {
                    timeValue = 0;
                }
                jp.co.peldarel.dknetlib.demand.TimeOfDay time = new jp.co.peldarel.dknetlib.demand.TimeOfDay(timeValue);
                s.time = time;

                int durationValue;
                String pKey = keyPrefix + "_p";
                try {
                    durationValue = Integer.parseInt(values.get(pKey));
                } catch (NumberFormatException | NullPointerException exceptionInstance2) {
                    durationValue = 0;
                }
                s.duration = durationValue;

                // Entries are keyed by the day text plus the time text. Two entries with the same
                // day and time leave only the later one, so the map can hold fewer entries than
                // the day counts add up to.
                setting.entries.put(s.state.toString() + s.time.toString(), s);
            }
        }

        return setting;
    }

    private static String encodeDelta(String str) {
        String ret;
        char c = 65535;
        switch (str.hashCode()) {
            case 1452:
                if (str.equals("-9")) {
                    c = 0;
                    break;
                }
                break;

            case 50:
                if (str.equals("2")) {
                    c = 1;
                    break;
                }
                break;

            case 1569:
                if (str.equals("12")) {
                    c = 2;
                    break;
                }
                break;

            case 1570:
                if (str.equals("13")) {
                    c = 3;
                    break;
                }
                break;
        }
        switch (c) {
            case 0:
                ret = "-";
                break;

            case 1:
                ret = "1";
                break;

            case 2:
                ret = "2";
                break;

            case 3:
                ret = "3";
                break;

            default:
                ret = str;
                break;
        }
        return ret;
    }

    @Override
    public final Message2 convert(Result result) {
        Message2 response;

        MessageType type = result.getType();

        switch (type) {
            case DKBasicInfo: {
                jp.co.peldarel.dknetlib.a.a.state.ExtendedState basicInfo = new jp.co.peldarel.dknetlib.a.a.state.ExtendedState();
                response = basicInfo;
                basicInfo.setType(result.getType());
                HashMap<String, String> basicValues = result.getValues();
                for (Map.Entry<String, String> entry : basicValues.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    if (!key.equals("pv")) {
                        continue;
                    }
                    basicValues.put(key, value.split("\\.")[0]);
                }
                basicInfo.setValues(basicValues);
                break;
            }

            case DKSensorInfo:
                response = buildSensorInfo(result);
                break;

            case DKModelInfo:
                response = buildBasicInfo(result);
                break;

            case DKScheduleTimerSetting:
                // Only a "format" value exactly equal to "v1" selects the V1 parser; a missing or
                // different format goes to the legacy one.
                if (!result.getValues().containsKey("format") || !result.getValues().get("format").equals("v1")) {
                    response = buildScheduleTimer(result);
                } else {
                    response = buildScheduleTimerV1(result);
                }
                break;

            case DKNetFixed:
                response = buildNetFixed(result);
                break;

            case DKNetFluid:
                response = buildNetFluid(result);
                break;

            case DKPowerUseEX:
                response = buildPowerUse(result);
                break;

            case DKDemandSetting:
                response = buildDemand(result);
                break;

            case DKNetworkSetting:
                response = buildNetworkSetting(result);
                break;

            case DKControlInfo:
                // Rewrites result.getValues() in place. It removes "ret", derives the vane key
                // from the raw values, and then converts each known key with the codecs.
                jp.co.peldarel.dknetlib.a.a.state.AirConditionerState state = new jp.co.peldarel.dknetlib.a.a.state.AirConditionerState();
                state.setType(result.getType());
                HashMap<String, String> resultValues = result.getValues();
                if (resultValues.containsKey("ret")) {
                    resultValues.remove("ret");
                }

                String vaneKey = "";
                // The mode is read before the loop below rewrites it, so these are raw codes: "3"
                // gives "ndfd3". Modes other than 1, 2, 3, 4 and 6 give no vane key.
                if (jp.co.peldarel.dknetlib.MapUtils.hasNonEmptyValue(resultValues, "mode")) {
                    String modeVal = resultValues.get("mode");
                    if (modeVal.equals("1")) {
                        vaneKey = "ndfd1";
                    } else if (modeVal.equals("2")) {
                        vaneKey = "ndfd2";
                    } else if (modeVal.equals("3")) {
                        vaneKey = "ndfd3";
                    } else if (modeVal.equals("4")) {
                        vaneKey = "ndfd4";
                    } else if (modeVal.equals("6")) {
                        vaneKey = "ndfd6";
                    }
                }

                boolean hasVaneKey = !vaneKey.isEmpty();
                if (hasVaneKey) {
                    String str3 = "";
                    // The vane value joins the raw up-down and left-right codes, so "S" and "A"
                    // give "SA". Both must be non-empty, or nothing is written. This put adds a
                    // new key, so it must stay before the loop, where adding a key during
                    // entry-set iteration would throw. The loop also rewrites f_dir_ud and
                    // f_dir_lr to numbers.
                    if (jp.co.peldarel.dknetlib.MapUtils.hasNonEmptyValue(resultValues, "f_dir_ud")) {
                        String str2 = resultValues.get("f_dir_ud");
                        if (jp.co.peldarel.dknetlib.MapUtils.hasNonEmptyValue(resultValues, "f_dir_lr")) {
                            StringBuilder sb = new StringBuilder();
                            sb.append(str2);
                            sb.append(resultValues.get("f_dir_lr"));
                            str3 = sb.toString();
                        }
                    }

                    if (!str3.isEmpty()) {
                        resultValues.put(vaneKey, str3);
                    }
                }

                for (Map.Entry<String, String> entry : resultValues.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    int keyIndex = -1;
                    // Keys fall into groups by index. 0-1 are mode and b_mode. 2-9 are stemp,
                    // b_stemp, dt1-dt5 and dt7 (temperature). 10-18 are shum, b_shum, dh1-dh5, dh7
                    // and dhh (humidity). 19-28 are f_rate, b_f_rate, dfr1-dfr7 and dfrh (fan
                    // rate). 29 is f_dir_ud and 30 is f_dir_lr. Unmatched keys keep -1 and are
                    // skipped. toLibrary numbers these two differently.
                    switch (key.hashCode()) {
                        case -1398218912:
                            if (key.equals("b_mode")) {
                                keyIndex = 1;
                                break;
                            }
                            break;
                        case -1398046358:
                            if (key.equals("b_shum")) {
                                keyIndex = 11;
                                break;
                            }
                            break;
                        case -1283566311:
                            if (key.equals("f_rate")) {
                                keyIndex = 19;
                                break;
                            }
                            break;
                        case -1245092751:
                            if (key.equals("f_dir_lr")) {
                                keyIndex = 30;
                                break;
                            }
                            break;
                        case -1245092486:
                            if (key.equals("f_dir_ud")) {
                                keyIndex = 29;
                                break;
                            }
                            break;
                        case -389421910:
                            if (key.equals("b_stemp")) {
                                keyIndex = 3;
                                break;
                            }
                            break;
                        case 3080705:
                            if (key.equals("dfr1")) {
                                keyIndex = 21;
                                break;
                            }
                            break;
                        case 3080706:
                            if (key.equals("dfr2")) {
                                keyIndex = 22;
                                break;
                            }
                            break;
                        case 3080707:
                            if (key.equals("dfr3")) {
                                keyIndex = 23;
                                break;
                            }
                            break;
                        case 3080708:
                            if (key.equals("dfr4")) {
                                keyIndex = 24;
                                break;
                            }
                            break;
                        case 3080709:
                            if (key.equals("dfr5")) {
                                keyIndex = 25;
                                break;
                            }
                            break;
                        case 3080710:
                            if (key.equals("dfr6")) {
                                keyIndex = 26;
                                break;
                            }
                            break;
                        case 3080711:
                            if (key.equals("dfr7")) {
                                keyIndex = 27;
                                break;
                            }
                            break;
                        case 3080760:
                            if (key.equals("dfrh")) {
                                keyIndex = 28;
                                break;
                            }
                            break;
                        case 3357091:
                            if (key.equals("mode")) {
                                keyIndex = 0;
                                break;
                            }
                            break;
                        case 3529645:
                            if (key.equals("shum")) {
                                keyIndex = 10;
                                break;
                            }
                            break;
                        case 99373:
                            if (key.equals("dh1")) {
                                keyIndex = 12;
                                break;
                            }
                            break;
                        case 99374:
                            if (key.equals("dh2")) {
                                keyIndex = 13;
                                break;
                            }
                            break;
                        case 99375:
                            if (key.equals("dh3")) {
                                keyIndex = 14;
                                break;
                            }
                            break;
                        case 99376:
                            if (key.equals("dh4")) {
                                keyIndex = 15;
                                break;
                            }
                            break;
                        case 99377:
                            if (key.equals("dh5")) {
                                keyIndex = 16;
                                break;
                            }
                            break;
                        case 99379:
                            if (key.equals("dh7")) {
                                keyIndex = 17;
                                break;
                            }
                            break;
                        case 99428:
                            if (key.equals("dhh")) {
                                keyIndex = 18;
                                break;
                            }
                            break;
                        case 99745:
                            if (key.equals("dt1")) {
                                keyIndex = 4;
                                break;
                            }
                            break;
                        case 99746:
                            if (key.equals("dt2")) {
                                keyIndex = 5;
                                break;
                            }
                            break;
                        case 99747:
                            if (key.equals("dt3")) {
                                keyIndex = 6;
                                break;
                            }
                            break;
                        case 99748:
                            if (key.equals("dt4")) {
                                keyIndex = 7;
                                break;
                            }
                            break;
                        case 99749:
                            if (key.equals("dt5")) {
                                keyIndex = 8;
                                break;
                            }
                            break;
                        case 99751:
                            if (key.equals("dt7")) {
                                keyIndex = 9;
                                break;
                            }
                            break;
                        case 109761223:
                            if (key.equals("stemp")) {
                                keyIndex = 2;
                                break;
                            }
                            break;
                        case 421625750:
                            if (key.equals("b_f_rate")) {
                                keyIndex = 20;
                                break;
                            }
                            break;
                    }
                    String newValue;
                    switch (keyIndex) {
                        case 0:
                        case 1:
                            newValue = decodeMode(value);
                            break;
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                            newValue = encodeLevel(value);
                            break;
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                        case 18:
                            newValue = encodeAutoSetting(value);
                            break;
                        case 19:
                        case 20:
                        case 21:
                        case 22:
                        case 23:
                        case 24:
                        case 25:
                        case 26:
                        case 27:
                        case 28:
                            newValue = toRateCode(value);
                            break;
                        case 29:
                            // Up-down letters S, N, C and A become "20", "21", "22" and "23"; any
                            // other value is kept as is. toLibrary maps these codes back.
                            char vaneChar = 65535;
                            switch (value.hashCode()) {
                                case 65:
                                    if (value.equals("A")) {
                                        vaneChar = 1;
                                        break;
                                    }
                                    break;
                                case 67:
                                    if (value.equals("C")) {
                                        vaneChar = 3;
                                        break;
                                    }
                                    break;
                                case 78:
                                    if (value.equals("N")) {
                                        vaneChar = 2;
                                        break;
                                    }
                                    break;
                                case 83:
                                    if (value.equals("S")) {
                                        vaneChar = 0;
                                        break;
                                    }
                                    break;
                            }
                            switch (vaneChar) {
                                case 0:  newValue = "20"; break;
                                case 1:  newValue = "23"; break;
                                case 2:  newValue = "21"; break;
                                case 3:  newValue = "22"; break;
                                default: newValue = value;  break;
                            }
                            break;
                        case 30:
                            // Left-right letters S and A become "10" and "11"; any other value is
                            // kept as is.
                            char vaneLrChar = 65535;
                            switch (value.hashCode()) {
                                case 65:
                                    if (value.equals("A")) {
                                        vaneLrChar = 1;
                                        break;
                                    }
                                    break;
                                case 83:
                                    if (value.equals("S")) {
                                        vaneLrChar = 0;
                                        break;
                                    }
                                    break;
                            }
                            switch (vaneLrChar) {
                                case 0:  newValue = "10"; break;
                                case 1:  newValue = "11"; break;
                                default: newValue = value;  break;
                            }
                            break;
                        default:
                            continue;
                    }
                    // Only existing keys are replaced, so this put makes no structural change
                    // during the iteration.
                    resultValues.put(key, newValue);
                }
                state.setValues(resultValues);
                response = state;
                break;

            default:
                response = super.convert(result);
                break;
        }
        return response;
    }

    @Override
    public final Result toLibrary(Message2 message) {
        MessageType type = message.getType();
        String.valueOf(type);
        Result response;
        switch (type) {
            case DKScheduleTimerSetting:
                // ScheduleTimer is checked first, then DaySchedule, and toResponseMap handles
                // anything else. Each branch ends with break, so control never falls into the
                // DKControlInfo case below.
                if (!(message instanceof jp.co.peldarel.dknetlib.a.a.schedule.ScheduleTimer)) {
                    if (!(message instanceof jp.co.peldarel.dknetlib.a.a.schedule.DaySchedule)) {
                        response = toResponseMap(message);
                        break;
                    } else {
                        jp.co.peldarel.dknetlib.a.a.schedule.DaySchedule daySchedule = (jp.co.peldarel.dknetlib.a.a.schedule.DaySchedule) message;
                        response = scheduleToMap(daySchedule);
                        break;
                    }
                } else {
                    jp.co.peldarel.dknetlib.a.a.schedule.ScheduleTimer timer = (jp.co.peldarel.dknetlib.a.a.schedule.ScheduleTimer) message;
                    ScheduleTimerSettingRequest response2 = new ScheduleTimerSettingRequest();
                    HashMap<String, String> map = new HashMap<>();
                    // The request carries only active_no, en_scdltimer forced to "1", and the
                    // names of entries 0, 1 and 2; no day contents are included. Each getEntry
                    // result is dereferenced for its name, so all three entries must exist.
                    map.put("active_no", String.valueOf(timer.activeNo));
                    map.put("en_scdltimer", "1");
                    jp.co.peldarel.dknetlib.a.a.schedule.DaySchedule first = timer.getEntry(0);
                    map.put("scdl1_name", first.name);
                    jp.co.peldarel.dknetlib.a.a.schedule.DaySchedule second = timer.getEntry(1);
                    map.put("scdl2_name", second.name);
                    jp.co.peldarel.dknetlib.a.a.schedule.DaySchedule third = timer.getEntry(2);
                    map.put("scdl3_name", third.name);
                    response2.setValues(map);
                    response = response2;
                    break;
                }
            case DKControlInfo:
                ControlInfoSetting response3 = new ControlInfoSetting();
                // message.getParams() is rewritten in place and then handed to ControlInfoSetting.
                // Keys not listed below, such as the ndfd keys, pass through unchanged.
                HashMap<String, String> params = message.getParams();

                for (Map.Entry<String, String> entry : params.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    int keyIndex = -1;
                    // The key set matches convert's, with spmode_kind added at 29, which moves
                    // f_dir_ud and f_dir_lr to 30 and 31.
                    switch (key.hashCode()) {
                        case -1398218912:
                            if (key.equals("b_mode")) {
                                keyIndex = 1;
                                break;
                            }
                            break;
                        case -1398046358:
                            if (key.equals("b_shum")) {
                                keyIndex = 11;
                                break;
                            }
                            break;
                        case -1283566311:
                            if (key.equals("f_rate")) {
                                keyIndex = 19;
                                break;
                            }
                            break;
                        case -1245092751:
                            if (key.equals("f_dir_lr")) {
                                keyIndex = 31;
                                break;
                            }
                            break;
                        case -1245092486:
                            if (key.equals("f_dir_ud")) {
                                keyIndex = 30;
                                break;
                            }
                            break;
                        case -389421910:
                            if (key.equals("b_stemp")) {
                                keyIndex = 3;
                                break;
                            }
                            break;
                        case 3080705:
                            if (key.equals("dfr1")) {
                                keyIndex = 21;
                                break;
                            }
                            break;
                        case 3080706:
                            if (key.equals("dfr2")) {
                                keyIndex = 22;
                                break;
                            }
                            break;
                        case 3080707:
                            if (key.equals("dfr3")) {
                                keyIndex = 23;
                                break;
                            }
                            break;
                        case 3080708:
                            if (key.equals("dfr4")) {
                                keyIndex = 24;
                                break;
                            }
                            break;
                        case 3080709:
                            if (key.equals("dfr5")) {
                                keyIndex = 25;
                                break;
                            }
                            break;
                        case 3080710:
                            if (key.equals("dfr6")) {
                                keyIndex = 26;
                                break;
                            }
                            break;
                        case 3080711:
                            if (key.equals("dfr7")) {
                                keyIndex = 27;
                                break;
                            }
                            break;
                        case 3080760:
                            if (key.equals("dfrh")) {
                                keyIndex = 28;
                                break;
                            }
                            break;
                        case 3357091:
                            if (key.equals("mode")) {
                                keyIndex = 0;
                                break;
                            }
                            break;
                        case 3529645:
                            if (key.equals("shum")) {
                                keyIndex = 10;
                                break;
                            }
                            break;
                        case 99373:
                            if (key.equals("dh1")) {
                                keyIndex = 12;
                                break;
                            }
                            break;
                        case 99374:
                            if (key.equals("dh2")) {
                                keyIndex = 13;
                                break;
                            }
                            break;
                        case 99375:
                            if (key.equals("dh3")) {
                                keyIndex = 14;
                                break;
                            }
                            break;
                        case 99376:
                            if (key.equals("dh4")) {
                                keyIndex = 15;
                                break;
                            }
                            break;
                        case 99377:
                            if (key.equals("dh5")) {
                                keyIndex = 16;
                                break;
                            }
                            break;
                        case 99379:
                            if (key.equals("dh7")) {
                                keyIndex = 17;
                                break;
                            }
                            break;
                        case 99428:
                            if (key.equals("dhh")) {
                                keyIndex = 18;
                                break;
                            }
                            break;
                        case 99745:
                            if (key.equals("dt1")) {
                                keyIndex = 4;
                                break;
                            }
                            break;
                        case 99746:
                            if (key.equals("dt2")) {
                                keyIndex = 5;
                                break;
                            }
                            break;
                        case 99747:
                            if (key.equals("dt3")) {
                                keyIndex = 6;
                                break;
                            }
                            break;
                        case 99748:
                            if (key.equals("dt4")) {
                                keyIndex = 7;
                                break;
                            }
                            break;
                        case 99749:
                            if (key.equals("dt5")) {
                                keyIndex = 8;
                                break;
                            }
                            break;
                        case 99751:
                            if (key.equals("dt7")) {
                                keyIndex = 9;
                                break;
                            }
                            break;
                        case 109761223:
                            if (key.equals("stemp")) {
                                keyIndex = 2;
                                break;
                            }
                            break;
                        case 421625750:
                            if (key.equals("b_f_rate")) {
                                keyIndex = 20;
                                break;
                            }
                            break;
                        case 1247351539:
                            if (key.equals("spmode_kind")) {
                                keyIndex = 29;
                                break;
                            }
                            break;
                    }
                    String newValue;
                    switch (keyIndex) {
                        case 0:
                        case 1:
                            newValue = encodeMode(value);
                            break;
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                            // decodeTemp turns tenths back into degrees and codes into level
                            // names, so "250" becomes "25.0" and "-1" becomes "L".
                            newValue = decodeTemp(value);
                            break;
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                        case 18:
                            // decodeSetting turns humidity codes back into names, so "110" becomes
                            // "AUTO"; a plain percentage such as "45" stays as is.
                            newValue = decodeSetting(value);
                            break;
                        case 19:
                        case 20:
                        case 21:
                        case 22:
                        case 23:
                        case 24:
                        case 25:
                        case 26:
                        case 27:
                        case 28:
                            // encodeSlotNumber turns fan rates back into device characters, so "1"
                            // becomes "3" and "10" becomes "A"; an unknown rate becomes "-".
                            newValue = encodeSlotNumber(value);
                            break;
                        case 29:
                            // encodeDelta maps special-mode codes back to characters, so "12"
                            // becomes "2" and "-9" becomes "-".
                            newValue = encodeDelta(value);
                            break;
                        case 30:
                            // Reverses convert's up-down map: "20" to S, "21" to N, "22" to C and
                            // "23" to A.
                            switch (value) {
                                case "20":  newValue = "S"; break;
                                case "21":  newValue = "N"; break;
                                case "22":  newValue = "C"; break;
                                case "23":  newValue = "A"; break;
                                default: newValue = value;  break;
                            }
                            break;
                        case 31:
                            // Reverses convert's left-right map: "10" to S and "11" to A.
                            switch (value) {
                                case "10":  newValue = "S"; break;
                                case "11":  newValue = "A"; break;
                                default: newValue = value;  break;
                            }
                            break;
                        default:
                            continue;
                    }
                    params.put(key, newValue);
                }
                response3.setValues(params);
                response = response3;
                break;
            default:
                // Returns the superclass result directly instead of using break.
                return super.toLibrary(message);
        }
        return response;
    }
}
