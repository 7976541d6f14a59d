/*
 * Turns the adapter's string key/value map into what the app may offer for an air conditioner:
 * lists of selectable codes with a current value in ItemHolder, temperature limits in ValueRange,
 * and yes/no feature checks. The constructor keeps the map and caches its "cpv" protocol version.
 * Most public methods switch first on that version, then on the "reg" region and the
 * OperationMode. Per-mode keys share a suffix: 1 Auto, 2 Dry, 3 Cool, 4 Heat, 6 Fan and h
 * Humidity, as in dt3 or dfr6. Missing or malformed values are mostly caught and turned into None,
 * Unknown or Off placeholders instead of being thrown to the caller.
 */
package jp.co.peldarel.dknetlib.a.a.state;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import jp.co.peldarel.dknetlib.MapUtils;
import jp.co.peldarel.dknetlib.info.ItemHolder;
import jp.co.peldarel.dknetlib.info.ResultData;
import jp.co.peldarel.dknetlib.info.TimeZoneEntry;
import jp.co.peldarel.dknetlib.info.ValueRange;

/**
 * Reads the capabilities of an air conditioner (supported modes, temperature range,
 * humidity levels, fan rates and vane directions) from the adapter's key/value map.
 **/
public class DeviceCapability extends ResultData implements TimeZoneEntry {
    private static final String TAG = "j";

    /* Model Feature Supported models */
    private ArrayList<String> supportedModels = new ArrayList<>(
            Arrays.asList("097A","097B","097C","097D","097E","0980","0981","0982","0983","0984","0985","0986","0987","0988",
                    "09B5","09BC","09BD","09BE","09BF","09C0","09C1","09C2","09C3","09C4","0A12","0A13")
    );

    // Adapter protocol version ("cpv")
    private String cpvCode = "";

    /**
     * Stores the given map in the inherited values field and caches "cpv" once. The map must not
     * be null, because containsKey is called on it at once. If "cpv" is absent, cpvCode keeps its
     * initial value, which matches none of the version cases, so every switch on it takes its
     * default branch. A later change to "cpv" in the map is not seen by methods that switch on
     * cpvCode, though hasSeparateIpw reads "cpv" from the map directly.
     */
    public DeviceCapability( final HashMap<String, String> values ) {
        this.values = values;
        if ( this.values.containsKey( "cpv" ) ) {
            cpvCode = this.values.get( "cpv" );
        }
    }

    /**
     * Maps a two character swing pattern ("00", "S0", "0S", "SS") to an up-down direction code.
     *
     * @param up_down_pattern swing pattern
     * @return direction code, Off for unknown patterns
     */
    public static int parseSwingPattern(final String up_down_pattern) {
        // Compares the whole string, so "S0" gives 1 and "SS" gives 3. Null, a one-character value
        // or any other text such as "s0" falls through to the Off code. getFanDirectionDefault
        // uses this for the ndfd keys when no dfd key exists.
        if (up_down_pattern != null) {
            if (up_down_pattern.equals("00"))
                return 0;
            else if (up_down_pattern.equals("S0"))
                return 1;
            else if (up_down_pattern.equals("0S"))
                return 2;
            else if (up_down_pattern.equals("SS"))
                return 3;
        }
        return UpDownDirection.Off.code;
    }

    // The value is truncated to whole degrees before being scaled by 10
    private int getScaledOrDefault(String key, int defaultValue) {
        // A missing, null or empty value and any text Double.parseDouble rejects all return
        // defaultValue. For example "17.5" becomes 17 and then 170, while "abc" returns the
        // default.
        if (hasNonEmptyValue(key)) {
            try {
                return (int) Double.parseDouble(values.get(key)) * 10;
            } catch (NumberFormatException e) {
                getClass().getSimpleName();
            }
        }
        return defaultValue;
    }


    // digit 0 reads the up-down setting, digit 1 the left-right setting of the "ndfd" value
    private int getSwingSetting(final OperationMode mode, final int digit){
        // Picks the ndfd key for the mode (ndfd1 Auto, ndfd2 Dry, ndfd3 Cool, ndfd4 Heat, ndfd6
        // Fan) and takes the character at position digit. Humidity and any other mode have no key
        // here, so swing_settings stays empty and the Off fan level is returned. The same happens
        // when the value is shorter than two characters, because getNthChar then gives an empty
        // string.
        String swing_settings = "";
        switch (mode){
            case Cool:
                if (MapUtils.hasNonEmptyValue(values, "ndfd3")) swing_settings = getNthChar(values.get("ndfd3"),digit);
                break;
            case Heat:
                if (MapUtils.hasNonEmptyValue(values, "ndfd4")) swing_settings = getNthChar(values.get("ndfd4"),digit);
                break;
            case Auto:
                if (MapUtils.hasNonEmptyValue(values, "ndfd1")) swing_settings = getNthChar(values.get("ndfd1"),digit);
                break;
            case Dry:
                if (MapUtils.hasNonEmptyValue(values, "ndfd2")) swing_settings = getNthChar(values.get("ndfd2"),digit);
                break;
            case Fan:
                if (MapUtils.hasNonEmptyValue(values, "ndfd6")) swing_settings = getNthChar(values.get("ndfd6"),digit);
                break;
        }
        // Character 0 goes through parseVaneMode and character 1 through parseSwingState. With
        // ndfd3 "S0", digit 0 yields "S" and the Swing fan level, and digit 1 yields "0" and the
        // number 0.
        if (!swing_settings.isEmpty()){
            if (digit==1) return parseSwingState(swing_settings);
            else if(digit==0) return parseVaneMode(swing_settings);
        }
        return FanLevel.Off.code;
    }

    /**
     * Appends fan rate step numbers to holder. With no frate_steps key, the full list 1 to 5 is
     * added. When the key exists, "2" adds 1 and 5, "3" adds 1, 3 and 5, and "5" adds 1 to 5. Any
     * other number, a null or empty value, or non-numeric text adds nothing.
     * isFanRateControlEnabled counts on this and treats an empty result as no stepped rates.
     */
    private void addFrateSteps(ItemHolder<Integer> holder) {
        if (values.containsKey("frate_steps")) {
            String steps = values.get("frate_steps");
            if (steps != null && !steps.isEmpty()) {
                try {
                    switch (Integer.parseInt(steps)) {
                        case 2:
                            holder.addItem(1);
                            holder.addItem(5);
                            break;
                        case 3:
                            holder.addItem(1);
                            holder.addItem(3);
                            holder.addItem(5);
                            break;
                        case 5:
                            holder.addItem(1);
                            holder.addItem(2);
                            holder.addItem(3);
                            holder.addItem(4);
                            holder.addItem(5);
                            break;
                        default:
                            break;
                    }
                } catch (NumberFormatException nfe) {
                    getClass().getSimpleName();
                }
            }
            // Returning here stops the default five steps from being added whenever the key
            // exists, even if its value produced no steps.
            return;
        }
        holder.addItem(1);
        holder.addItem(2);
        holder.addItem(3);
        holder.addItem(4);
        holder.addItem(5);
    }

    /**
     * Returns the character at index n as a one-character string, or "" when str has fewer than
     * two characters. str must not be null; callers check for a non-empty value first. The remove
     * call drops an empty element if split produced one, so index 0 is the first character. For
     * "0S", n 0 gives "0" and n 1 gives "S".
     */
    private static String getNthChar(String str,int n){
        ArrayList<String> split_chars = null;
        if (str.length()<2) return "";
        else  split_chars = new ArrayList<>(Arrays.asList(str.split("")));

        split_chars.remove("");
        if (split_chars.size()<2) return "";
        return split_chars.get(n);
    }

    /**
     * Maps one left-right swing character: "S" to Swing, "A" to Auto, and a numeric string to its
     * own value, so "3" returns 3. Any other text gives Off. The number is not checked against the
     * HorizontalDirection codes.
     */
    private static int parseSwingState(String vane_mode){
        HorizontalDirection dir = null;
        switch (vane_mode){
            case "S":
                dir = HorizontalDirection.Swing;
                break;
            case "A":
                dir = HorizontalDirection.Auto;
                break;
            default:
                try {
                    return Integer.parseInt(vane_mode);
                }catch (NumberFormatException nfe){
                    dir = HorizontalDirection.Off;
                    break;
                }
        }
        return dir.code;
    }

    /**
     * Maps one up-down vane character: "S" to Swing, "A" to Auto, "C" to Circulating, "N" to
     * Natural, and a digit to its numeric value. Any other text gives the Off fan level.
     * getVerticalSwing stores the result as its current value.
     */
    private static int parseVaneMode(String vane_mode){
        FanLevel fl = null;
        switch (vane_mode){
            case "S":
                fl = FanLevel.Swing;
                break;
            case "A":
                fl = FanLevel.Auto;
                break;
            case "C":
                fl = FanLevel.Circulating;
                break;
            case "N":
                fl = FanLevel.Natural;
                break;
            default:
                try {
                    return Integer.parseInt(vane_mode);
                }catch (NumberFormatException nfe){
                    fl = FanLevel.Off;
                    break;
                }
        }
        return fl.code;
    }

    /**
     * False when the key is absent or maps to null or an empty string. Callers check for a true
     * result before they parse or call methods on values.get(key).
     */
    private boolean hasNonEmptyValue(String key){
        if (values.containsKey(key)){
            final String value = values.get(key);
            return (value != null && !value.isEmpty());
        }else return false;
    }

    /**
     * Reads the default fan rate of the mode from dfr1 (Auto), dfr3 (Cool), dfr4 (Heat), dfrh
     * (Humidity) or dfr6 (Fan). Dry is always Auto, and any other mode stays Unknown. A numeric
     * value is returned as is, "A" gives Auto and "B" gives Quiet; any other text leaves Unknown.
     */
    private int getFanRateDefault(final OperationMode mode) {
        int value = AirflowMode.Unknown.code;
        try {
            switch (mode){
                case Cool:
                    try {
                        value = Integer.parseInt(values.get("dfr3"));
                    } catch (NumberFormatException nfe) {
                        switch (values.get("dfr3")) {
                            case "A":
                                value = AirflowMode.Auto.code;
                                break;
                            case "B":
                                value = AirflowMode.Quiet.code;
                                break;
                        }
                    }
                    break;
                case Heat:
                    try {
                        value = Integer.parseInt(values.get("dfr4"));
                    } catch (NumberFormatException nfe) {
                        switch (values.get("dfr4")) {
                            case "A":
                                value = AirflowMode.Auto.code;
                                break;
                            case "B":
                                value = AirflowMode.Quiet.code;
                                break;
                        }
                    }
                    break;
                case Humidity:
                    try {
                        value = Integer.parseInt(values.get("dfrh"));
                    } catch (NumberFormatException nfe) {
                        switch (values.get("dfrh")) {
                            case "A":
                                value = AirflowMode.Auto.code;
                                break;
                            case "B":
                                value = AirflowMode.Quiet.code;
                                break;
                        }
                    }
                    break;
                case Dry:
                    value = AirflowMode.Auto.code;
                    break;
                case Auto:
                    try {
                        value = Integer.parseInt(values.get("dfr1"));
                    } catch (NumberFormatException nfe) {
                        switch (values.get("dfr1")) {
                            case "A":
                                value = AirflowMode.Auto.code;
                                break;
                            case "B":
                                value = AirflowMode.Quiet.code;
                                break;
                        }
                    }
                    break;
                case Fan:
                    try {
                        value = Integer.parseInt(values.get("dfr6"));
                    } catch (NumberFormatException nfe) {
                        switch (values.get("dfr6")) {
                            case "A":
                                value = AirflowMode.Auto.code;
                                break;
                            case "B":
                                value = AirflowMode.Quiet.code;
                                break;
                        }
                    }
                    break;
            }
        } catch (NullPointerException npe){
            // A missing key ends up here. Integer.parseInt(null) throws NumberFormatException,
            // then the fallback switch on the null string throws NullPointerException, and the
            // result becomes Auto. So an absent dfr3 gives Auto for Cool, while a dfr3 of "X"
            // gives Unknown.
            value = AirflowMode.Auto.code;
        }

        return value;
    }

    /**
     * Reads the default up-down direction for the mode. When the dfd key exists, its value is
     * parsed as a number. Otherwise the two-character ndfd pattern goes through parseSwingPattern,
     * so a missing ndfd3 gives Off and "0S" gives 2. Humidity reads only dfdh, and modes without a
     * branch give Unknown.
     */
    private int getFanDirectionDefault(final OperationMode mode) {
        int value;
        try {
            String dfd = "";
            switch (mode) {
                case Cool:
                    if (values.containsKey("dfd3")) {
                        dfd = values.get("dfd3");
                        value = Integer.parseInt(dfd);
                    } else {
                        dfd = values.get("ndfd3");
                        value = parseSwingPattern(dfd);
                    }
                    break;
                case Heat:
                    if (values.containsKey("dfd4")) {
                        dfd = values.get("dfd4");
                        value = Integer.parseInt(dfd);
                    } else {
                        dfd = values.get("ndfd4");
                        value = parseSwingPattern(dfd);
                    }
                    break;
                case Dry:
                    if (values.containsKey("dfd2")) {
                        dfd = values.get("dfd2");
                        value = Integer.parseInt(dfd);
                    } else {
                        dfd = values.get("ndfd2");
                        value = parseSwingPattern(dfd);
                    }
                    break;
                case Auto:
                    if (values.containsKey("dfd1")) {
                        dfd = values.get("dfd1");
                        value = Integer.parseInt(dfd);
                    } else {
                        dfd = values.get("ndfd1");
                        value = parseSwingPattern(dfd);
                    }
                    break;
                case Fan:
                    if (values.containsKey("dfd6")) {
                        dfd = values.get("dfd6");
                        value = Integer.parseInt(dfd);
                    } else {
                        dfd = values.get("ndfd6");
                        value = parseSwingPattern(dfd);
                    }
                    break;
                case Humidity:
                    dfd = values.get("dfdh");
                    value = Integer.parseInt(dfd);
                    break;
                default:
                    value = UpDownDirection.Unknown.code;
                    break;
            }
        }catch (NullPointerException npe){
            // A dfd key that exists but is null, empty or not a number ends here and gives Off,
            // and so does a missing dfdh, because parseInt(null) throws NumberFormatException. The
            // parseSwingPattern path does not throw.
            value = UpDownDirection.Off.code;
        } catch (NumberFormatException nfe){
            value = UpDownDirection.Off.code;
        }
        return value;
    }

    /**
     * True when en_frate_silent is missing or empty; otherwise true only for exactly "1". So both
     * "0" and "true" remove the Quiet entry from getFanRateSettings.
     */
    private boolean isSilentFanRateEnabled() {
        boolean result = false;
        if ( hasNonEmptyValue( "en_frate_silent" ) ) {
            result = values.get( "en_frate_silent" ).equals( "1" );
        } else {
            result = true;
        }
        return result;
    }


    /**
     * The fallback up-down list that getVerticalSwing returns whenever its gate fails or its hex
     * mask or step count cannot be read: Swing and Off, with Off as current. A new holder is built
     * on each call.
     */
    private static ItemHolder<Integer> defaultVaneSettings(){
        ItemHolder<Integer> result = new ItemHolder<>();
        result.addItem(FanLevel.Swing.code);
        result.addItem(FanLevel.Off.code);
        result.current = FanLevel.Off.code;
        return result;
    }

    /**
     * Returns the temperature range of the given mode as max, min, step and default value.
     * The fallback range of None values is returned if the mode is not covered or a value cannot be parsed.
     *
     * @param mode Target mode
     * @return Temperature range consisting of max, min, step and default value
     */
    public final ValueRange getTempRange( final OperationMode mode ) {
        // This all-None range is returned unchanged for modes without a branch, such as Dry or
        // Fan. It is also returned for a "cpv" outside the handled versions in Japan, and whenever
        // a needed key is missing or not a number.
        ValueRange result = new ValueRange<>( TemperatureUnit.None.code, TemperatureUnit.None.code, TemperatureUnit.None.code, TemperatureUnit.None.code );
        try{
            // A missing "reg" throws NullPointerException here, and the method returns the None
            // range. Any value other than "jp", including an empty one, takes the branch for units
            // outside Japan.
            if (values.get("reg").equals("jp")) {
                    // In Japan, versions "0" and "1" pick the lower limit by whether "mid" is "W".
                    // With "W", Cool allows 210 to 320 and Heat 180 to 300; otherwise Cool allows
                    // 180 to 320 and Heat 140 to 300, all in steps of 10. The default is dt3 or
                    // dt4 cut to an int by the cast, or 250 when the key is absent or empty.
                    switch ( cpvCode ) {
                        case "0": case "1":
                    switch ( mode ) {
                        case Cool: {
                            if ( values.containsKey( "mid" ) && values.get( "mid" ).equals( "W" ) ) {
                                if ( values.containsKey( "dt3" ) && !values.get( "dt3" ).isEmpty() ) {
                                    result = new ValueRange<>( 320, 210, 10, (int) (Double.parseDouble( values.get( "dt3" ) )) );
                                } else {
                                    result = new ValueRange<>( 320, 210, 10, 250 );
                                }
                            } else {
                                if ( values.containsKey( "dt3" ) && !values.get( "dt3" ).isEmpty() ) {
                                    result = new ValueRange<>( 320, 180, 10, (int) ( Double.parseDouble( values.get( "dt3" ) ) ) );
                                } else {
                                    result = new ValueRange<>( 320, 180, 10, 250 );
                                }
                            }
                            break;
                        }
                        case Heat: {
                            if ( values.containsKey( "mid" ) && values.get( "mid" ).equals( "W" ) ) {
                                if ( values.containsKey( "dt4" ) && !values.get( "dt4" ).isEmpty() ) {
                                    result = new ValueRange<>( 300, 180, 10, (int) (Double.parseDouble( values.get( "dt4" ) )) );
                                } else {
                                    result = new ValueRange<>( 300, 180, 10, 250 );
                                }
                            } else {
                                if ( values.containsKey( "dt4" ) && !values.get( "dt4" ).isEmpty() ) {
                                    result = new ValueRange<>( 300, 140, 10, (int) ( Double.parseDouble( values.get( "dt4" ) ) ) );
                                } else {
                                    result = new ValueRange<>( 300, 140, 10, 250 );
                                }
                            }
                            break;
                        }
                        case Auto: {
                            // Auto gets the same fixed range whatever mid or dt1 contain.
                            result = new ValueRange<>( 1, -1, 10, 0 );
                            break;
                        }
                    }
                    break;
                        // Versions "2" and "3" use the same numbers, but the higher lower limit
                        // (Cool 210, Heat 180) is chosen by temp_rng being exactly "1", not by
                        // mid.
                        case "2":
                        case "3":
                            switch (mode) {
                                case Cool:
                                    if (values.containsKey("temp_rng") && values.get("temp_rng").equals("1")) {
                                        if (values.containsKey("dt3") && !values.get("dt3").isEmpty()) {
                                            result = new ValueRange<>( 320, 210, 10, (int) ( Double.parseDouble( values.get( "dt3" ))));
                                        } else {
                                            result = new ValueRange<>( 320, 210, 10, 250 );
                                        }
                                    } else {
                                        if (values.containsKey("dt3") && !values.get("dt3").isEmpty()) {
                                            result = new ValueRange<>( 320, 180, 10, (int) ( Double.parseDouble( values.get( "dt3" ))));
                                        } else {
                                            result = new ValueRange<>( 320, 180, 10, 250 );
                                        }
                                    }
                                    break;
                                case Heat:
                                    if (values.containsKey("temp_rng") && values.get("temp_rng").equals("1")) {
                                        if (values.containsKey("dt4") && !values.get("dt4").isEmpty()) {
                                            result = new ValueRange<>( 300, 180, 10, (int) ( Double.parseDouble( values.get( "dt4" ))) );
                                        } else {
                                            result = new ValueRange<>( 300, 180, 10, 250 );
                                        }
                                    } else {
                                        if (values.containsKey("dt4") && !values.get("dt4").isEmpty()) {
                                            result = new ValueRange<>( 300, 140, 10, (int) ( Double.parseDouble( values.get( "dt4" ))));
                                        } else {
                                            result = new ValueRange<>( 300, 140, 10, 250 );
                                        }
                                    }
                                    break;
                                case Auto:
                                    result = new ValueRange<>( 1, -1, 10, 0 );
                                    break;
                            }
                            break;
                    }
            } else { // Outside Japan
                // Outside Japan the version is not checked. Limits come from cmlmt_l and cmlmt_h
                // for Cool and from hmlmt_l and hmlmt_h for Heat, each cut to whole units and
                // multiplied by 10. The fallbacks are 180 to 320 for Cool and 100 to 300 for Heat.
                // For example, cmlmt_l "16" with no cmlmt_h gives min 160 and max 320. A
                // non-numeric dt3 throws here and leaves the None range.
                switch ( mode ) {
                    case Cool: {
                        int min = getScaledOrDefault( "cmlmt_l", 180 );
                        int max = getScaledOrDefault("cmlmt_h", 320 );
                        int defValue = hasNonEmptyValue( "dt3" ) ? (int) Double.parseDouble( values.get( "dt3" ) ) : 250;
                        result = new ValueRange<>( max, min, 10, defValue );
                        break;
                    }
                    case Heat: {
                        int min = getScaledOrDefault( "hmlmt_l", 100 );
                        int max = getScaledOrDefault( "hmlmt_h", 300 );
                        int defValue = hasNonEmptyValue( "dt4" ) ? (int) Double.parseDouble( values.get( "dt4" ) ) : 250;
                        result = new ValueRange<>( max, min, 10, defValue );
                        break;
                    }
                    case Auto: {
                        // Auto reads limits only on QA units, and pairs the heating lower limit
                        // with the cooling upper limit. Other units always get 180 to 300. The
                        // default comes from dt1, or 250 when dt1 is missing or empty.
                        int min = isQaUnit() ? getScaledOrDefault( "hmlmt_l", 180 ) : 180;
                        int max = isQaUnit() ? getScaledOrDefault( "cmlmt_h", 300 ) : 300;
                        int defValue = hasNonEmptyValue( "dt1" ) ? (int) Double.parseDouble( values.get( "dt1" ) ) : 250;
                        result = new ValueRange<>( max, min, 10, defValue );
                        break;
                    }
                }
            }
        } catch ( NullPointerException | NumberFormatException e ) {
            PrintStream out = System.out;
        }
        return result;
    }

    /**
     * Get the selectable humidity levels (like 50/45/40/etc) and the current humidity level
     * of the given mode.
     *
     * @param mode Target mode
     * @return List of humidity levels, current level of humidity
     */
    public final ItemHolder getHumidityLevels( final OperationMode mode ) {
        // For Japanese version "1" units, Heat and Auto offer levels only when "model" is one of
        // these codes, which are the same codes held in supportedModels.
        ArrayList<String> supported_r2_models = new ArrayList<>(
                Arrays.asList(
                        "097A",
                        "097B",
                        "097C",
                        "097D",
                        "097E",
                        "0980",
                        "0981",
                        "0982",
                        "0983",
                        "0984",
                        "0985",
                        "0986",
                        "0987",
                        "0988",
                        "09B5",
                        "09BC",
                        "09BD",
                        "09BE",
                        "09BF",
                        "09C0",
                        "09C1",
                        "09C2",
                        "09C3",
                        "09C4",
                        "0A12",
                        "0A13"
                )
        );
        // Every path adds at least one item and sets current. Japanese version "1" uses fixed
        // lists, versions "2" and "3" gate each mode on a bit of s_humd, and any other version
        // gets a single None entry.
        ItemHolder<Integer> result = new ItemHolder<>();
        try {
            // A missing "reg" throws here, and the catch returns the single None entry.
            if (values.get("reg").equals("jp")) {
                switch (cpvCode) {
                    case "1":
                        switch (mode) {
                            case Cool: {
                                result.addItem( FanSpeed.Off.code );
                                result.addItem( 50 );
                                result.addItem( 55 );
                                result.addItem( 60 );
                                result.addItem( FanSpeed.Continuous.code );
                                // A dh3 that is present but empty gives Off as current. A missing
                                // dh3 throws NullPointerException, and the catch replaces the
                                // whole list with None.
                                int current_humd = !values.get( "dh3" ).isEmpty() ? Integer.parseInt( values.get( "dh3" ) ) : FanSpeed.Off.code;
                                result.current = current_humd;
                                break;
                            }
                            case Heat: {
                                if ( supported_r2_models.contains( values.get( "model" ) ) ) {
                                    result.addItem( 40 );
                                    result.addItem( 45 );
                                    result.addItem( 50 );
                                    result.addItem( FanSpeed.Continuous.code );
                                    int current_humd = !values.get( "dh4" ).isEmpty() ? Integer.parseInt( values.get( "dh4" ) ) : FanSpeed.Off.code;
                                    result.current = current_humd;
                                }else {
                                    result.addItem( FanSpeed.None.code );
                                    result.current = FanSpeed.None.code;
                                }
                                break;
                            }
                            case Auto: {
                                if ( supported_r2_models.contains( values.get( "model" ) ) ) {
                                    result.addItem( FanSpeed.Off.code );
                                    result.addItem( FanSpeed.Auto_Low.code );
                                    result.addItem( FanSpeed.Auto.code );
                                    result.addItem( FanSpeed.Auto_High.code );
                                    int current_humd = !values.get( "dh1" ).isEmpty() ? Integer.parseInt( values.get( "dh1" ) ) : FanSpeed.Auto.code;
                                    result.current = current_humd;
                                }else {
                                    result.addItem( FanSpeed.None.code );
                                    result.current = FanSpeed.None.code;
                                }
                                break;
                            }
                            case Dry: {
                                result.addItem( FanSpeed.Off.code );
                                result.addItem( 50 );
                                result.addItem( 55 );
                                result.addItem( 60 );
                                result.addItem( FanSpeed.Continuous.code );
                                int current_humd = !values.get( "dh2" ).isEmpty() ? Integer.parseInt( values.get( "dh2" ) ) : 50;
                                result.current = current_humd;
                                break;
                            }
                            default: {
                                result.addItem( FanSpeed.None.code );
                                result.current = FanSpeed.None.code;
                            }
                        }
                        break;
                    case "2":
                    case "3":
                        // s_humd is a bit mask of the modes with humidity levels: 1 Auto, 2 Cool,
                        // 4 Heat, 16 Dry and 32 Humidity. For s_humd "6", Cool and Heat get their
                        // lists, while Auto and Dry get None. A missing or non-numeric s_humd
                        // throws and ends in the catch.
                        int s_humd = Integer.parseInt( values.get( "s_humd" ) );
                        switch ( mode ) {
                            case Cool: {
                                if ( ( s_humd & 2 ) == 2 ) {
                                    result.addItem( FanSpeed.Off.code );
                                    result.addItem( 50 );
                                    result.addItem( 55 );
                                    result.addItem( 60 );
                                    result.addItem( FanSpeed.Continuous.code );
                                    int current_humd = !values.get( "dh3" ).isEmpty() ? Integer.parseInt( values.get( "dh3" ) ) : FanSpeed.Off.code;
                                    result.current = current_humd;
                                }
                                else {
                                    result.addItem( FanSpeed.None.code );
                                    result.current = FanSpeed.None.code;
                                }
                                break;
                            }
                            case Heat: {
                                if ( ( s_humd & 4 ) == 4 ) {
                                    result.addItem( FanSpeed.Off.code );
                                    result.addItem( 40 );
                                    result.addItem( 45 );
                                    result.addItem( 50 );
                                    result.addItem( FanSpeed.Continuous.code );
                                    int current_humd = !values.get( "dh4" ).isEmpty() ? Integer.parseInt( values.get( "dh4" ) ) : FanSpeed.Off.code;
                                    result.current = current_humd;
                                }
                                else {
                                    result.addItem( FanSpeed.None.code );
                                    result.current = FanSpeed.None.code;
                                }
                                break;
                            }
                            case Auto: {
                                if ( ( s_humd & 1 ) == 1 ) {
                                    result.addItem( FanSpeed.Off.code );
                                    result.addItem( FanSpeed.Auto_Low.code );
                                    result.addItem( FanSpeed.Auto.code );
                                    result.addItem( FanSpeed.Auto_High.code );
                                    int current_humd = !values.get( "dh1" ).isEmpty() ? Integer.parseInt( values.get( "dh1" ) ) : FanSpeed.Auto.code;
                                    result.current = current_humd;
                                }
                                else {
                                    result.addItem( FanSpeed.None.code );
                                    result.current = FanSpeed.None.code;
                                }
                                break;
                            }
                            case Dry: {
                                if ( ( s_humd & 16 ) == 16 ) {
                                    result.addItem( FanSpeed.Off.code );
                                    result.addItem( 50 );
                                    result.addItem( 55 );
                                    result.addItem( 60 );
                                    result.addItem( FanSpeed.Continuous.code );
                                    int current_humd = !values.get( "dh2" ).isEmpty() ? Integer.parseInt( values.get( "dh2" ) ) : 50;
                                    result.current = current_humd;
                                }
                                else {
                                    result.addItem( FanSpeed.None.code );
                                    result.current = FanSpeed.None.code;
                                }
                                break;
                            }
                            case Humidity: {
                                // In Japan, Humidity also needs humd to be "1". Because of
                                // short-circuiting, humd is read only after the bit test passes,
                                // and a missing humd then throws into the catch.
                                if ( ( s_humd & 32 ) == 32 && values.get( "humd" ).equals( "1" ) ) {
                                    result.addItem( FanSpeed.Off.code );
                                    result.addItem( 40 );
                                    result.addItem( 45 );
                                    result.addItem( 50 );
                                    result.addItem( FanSpeed.Continuous.code );
                                    int current_humd = !values.get( "dhh" ).isEmpty() ? Integer.parseInt( values.get( "dhh" ) ) : FanSpeed.Off.code;
                                    result.current = current_humd;
                                }
                                else {
                                    result.addItem( FanSpeed.None.code );
                                    result.current = FanSpeed.None.code;
                                }
                                break;
                            }
                            default: {
                                result.addItem( FanSpeed.None.code );
                                result.current = FanSpeed.None.code;
                            }

                        }
                        break;
                    default:
                        result.addItem( FanSpeed.None.code );
                        result.current = FanSpeed.None.code;
                        break;
                }
            } else {
                // Outside Japan the same s_humd bits are used, but the lists hold the Auto_Low,
                // Auto and Auto_High codes instead of percentages. Cool, Heat and Auto start with
                // Off, while Dry and Humidity do not. Versions other than "2" and "3" get None.
                switch (cpvCode) {
                    case "2":
                    case "3":
                        int s_humd = Integer.parseInt( values.get( "s_humd" ) );
                        switch ( mode ) {
                            case Cool: {
                                if ( ( s_humd & 2 ) == 2 ) {
                                    result.addItem( FanSpeed.Off.code );
                                    result.addItem( FanSpeed.Auto_Low.code );
                                    result.addItem( FanSpeed.Auto.code );
                                    result.addItem( FanSpeed.Auto_High.code );
                                    result.addItem( FanSpeed.Continuous.code);
                                    int current_humd = !values.get( "dh3" ).isEmpty() ? Integer.parseInt( values.get( "dh3" ) ) : FanSpeed.Off.code;
                                    result.current = current_humd;
                                }
                                else {
                                    result.addItem( FanSpeed.None.code );
                                    result.current = FanSpeed.None.code;
                                }
                                break;
                            }
                            case Heat: {
                                if ( ( s_humd & 4 ) == 4 ) {
                                    result.addItem( FanSpeed.Off.code );
                                    result.addItem( FanSpeed.Auto_Low.code );
                                    result.addItem( FanSpeed.Auto.code );
                                    result.addItem( FanSpeed.Auto_High.code );
                                    result.addItem( FanSpeed.Continuous.code);
                                    int current_humd = !values.get( "dh4" ).isEmpty() ? Integer.parseInt( values.get( "dh4" ) ) : FanSpeed.Off.code;
                                    result.current = current_humd;
                                }
                                else {
                                    result.addItem( FanSpeed.None.code );
                                    result.current = FanSpeed.None.code;
                                }
                                break;
                            }
                            case Auto: {
                                if ( ( s_humd & 1 ) == 1 ) {
                                    result.addItem( FanSpeed.Off.code );
                                    result.addItem( FanSpeed.Auto_Low.code );
                                    result.addItem( FanSpeed.Auto.code );
                                    result.addItem( FanSpeed.Auto_High.code );
                                    result.addItem( FanSpeed.Continuous.code);
                                    int current_humd = !values.get( "dh1" ).isEmpty() ? Integer.parseInt( values.get( "dh1" ) ) : FanSpeed.Off.code;
                                    result.current = current_humd;
                                }
                                else {
                                    result.addItem( FanSpeed.None.code );
                                    result.current = FanSpeed.None.code;
                                }
                                break;
                            }
                            case Dry: {
                                if ( ( s_humd & 16 ) == 16 ) {
                                    result.addItem( FanSpeed.Auto_Low.code );
                                    result.addItem( FanSpeed.Auto.code );
                                    result.addItem( FanSpeed.Auto_High.code );
                                    result.addItem( FanSpeed.Continuous.code);
                                    int current_humd = !values.get( "dh2" ).isEmpty() ? Integer.parseInt( values.get( "dh2" ) ) : FanSpeed.Off.code;
                                    result.current = current_humd;
                                }
                                else {
                                    result.addItem( FanSpeed.None.code );
                                    result.current = FanSpeed.None.code;
                                }
                                break;
                            }
                            case Fan: {
                                result.addItem( FanSpeed.None.code );
                                result.current = FanSpeed.None.code;
                                break;
                            }
                            case Humidity: {
                                if ( ( s_humd & 32 ) == 32 ) {
                                    result.addItem( FanSpeed.Auto_Low.code );
                                    result.addItem( FanSpeed.Auto.code );
                                    result.addItem( FanSpeed.Auto_High.code );
                                    result.addItem( FanSpeed.Continuous.code);
                                    int current_humd = !values.get( "dhh" ).isEmpty() ? Integer.parseInt( values.get( "dhh" ) ) : FanSpeed.Off.code;
                                    result.current = current_humd;
                                }
                                else {
                                    result.addItem( FanSpeed.None.code );
                                    result.current = FanSpeed.None.code;
                                }
                                break;
                            }
                            // Modes without a branch get Unknown outside Japan, but None in Japan.
                            default: {
                                result.addItem( FanSpeed.Unknown.code );
                                result.current = FanSpeed.Unknown.code;
                            }
                        }
                        break;
                    default:
                        result.addItem( FanSpeed.None.code );
                        result.current = FanSpeed.None.code;
                        break;
                }
            }
        }  catch (NumberFormatException | NullPointerException e) {
            // In case unexpected values come from ADP
            result = new ItemHolder<>();
            // The holder was replaced just above, so items added before the failure are dropped
            // and only None remains.
            result.addItem( FanSpeed.None.code );
            result.current = FanSpeed.None.code;
        }

        return result;
    }

    /**
     * Builds the fan rate list and sets current from getFanRateDefault. Versions "0" and "1" offer
     * Auto (unless en_frate_auto turns it off) and the frate_steps numbers, but never Quiet.
     * Versions "2" and "3" may also add Quiet. With no frate_steps, en_frate_auto or
     * en_frate_silent key, version "3" with en_frate "1" gives Auto, Quiet, 1, 2, 3, 4, 5.
     */
    public final ItemHolder getFanRateSettings( final OperationMode mode ) {
        ItemHolder<Integer> result = new ItemHolder<>();
        try {
        switch (cpvCode) {
            case "0":
            case "1":
                if (mode == OperationMode.Dry) result.addItem(AirflowMode.Auto.code);
                else {
                    if (isAutoFanRateEnabled()) {
                        result.addItem(AirflowMode.Auto.code);
                    }
                    addFrateSteps(result);
                }
                // For Dry, getFanRateDefault returns Auto, which matches the only item added for
                // that mode.
                result.current = getFanRateDefault(mode);
                break;
            case "2":
            case "3":
                // en_frate must be exactly "1". When the key is missing, equals on null throws
                // NullPointerException before anything is added, and the catch leaves a list
                // holding just Unknown.
                if (values.get("en_frate").equals("1")) {
                    if (mode == OperationMode.Dry) result.addItem(AirflowMode.Auto.code);
                    else {
                        if (isAutoFanRateEnabled()) {
                            result.addItem(AirflowMode.Auto.code);
                        }
                        if (isSilentFanRateEnabled()) {
                            result.addItem(AirflowMode.Quiet.code);
                        }
                        addFrateSteps(result);
                    }
                    result.current = getFanRateDefault(mode);
                } else {
                    result.addItem(AirflowMode.Unknown.code);
                    result.current = AirflowMode.Unknown.code;
                }
                break;
            default:
                result.addItem(AirflowMode.Unknown.code);
                result.current = AirflowMode.Unknown.code;
                break;
        }
        } catch (NullPointerException npe) {
            result.addItem(AirflowMode.Unknown.code);
            result.current = AirflowMode.Unknown.code;
        }
        return result;
    }



    /**
     * Version "1" checks the model code against supportedModels. Versions "2" and "3" test bit 128
     * of s_humd, so "130" gives true and "2" gives false. A missing or non-numeric s_humd and any
     * other version give false.
     */
    public final boolean hasModelFeature() {
        try {
            switch (cpvCode) {
                case "1":
                    if (supportedModels.contains(values.get("model")))
                        return true;
                    break;
                case "2":
                case "3":
                    int model_special = Integer.parseInt(values.get("s_humd"));
                    return (model_special & 128) == 128;
            }
        }catch (NullPointerException | NumberFormatException e){
            getClass().getSimpleName();
        }
        return false;
    }

    /**
     * Return the supported up-down direction modes based on the adapter protocol version,
     * together with the default direction of the given mode.
     *
     * @param mode Target mode(Cooling/Heating/Dry/etc)
     * @return List of up-down vane direction and Current active one<br />
     */
    public final ItemHolder getFanDirections( final OperationMode mode ) {
        // Versions "0" and "1" always offer directions: s_fdir "1" limits the list to Off and
        // Vertical, and any other value adds Horizontal and HorizontalVertical. Versions "2" and
        // "3" need en_fdir or en_fdir2 to be "1", and s_fdir narrows only the en_fdir case. Using
        // "1".equals keeps a missing key from throwing, and getFanDirectionDefault catches its own
        // errors, so this method needs no try block.
        ItemHolder<Integer> result = new ItemHolder<>();
        int value;
        switch ( cpvCode ) {
            case "0":
            case "1":
                if ( "1".equals( values.get( "s_fdir" ) ) ) {
                    value = UpDownDirection.Off.code;
                    result.addItem( value );
                    result.addItem( UpDownDirection.Vertical.code );
                    value = getFanDirectionDefault( mode );
                }
                else {
                    value = UpDownDirection.Off.code;
                    result.addItem( value );
                    result.addItem( UpDownDirection.Vertical.code );
                    result.addItem( UpDownDirection.Horizontal.code );
                    result.addItem( UpDownDirection.HorizontalVertical.code );
                    value = getFanDirectionDefault( mode );
                }
                break;
            case "2":
            case "3":
                if ( "1".equals( values.get( "en_fdir" ) ) ) {
                    if ( "1".equals( values.get( "s_fdir" ) ) ) {
                        value = UpDownDirection.Off.code;
                        result.addItem( value );
                        result.addItem( UpDownDirection.Vertical.code );

                        value = getFanDirectionDefault( mode );
                    }
                    else {
                        value = UpDownDirection.Off.code;
                        result.addItem( value );
                        result.addItem( UpDownDirection.Vertical.code );
                        result.addItem( UpDownDirection.Horizontal.code );
                        result.addItem( UpDownDirection.HorizontalVertical.code );
                        value = getFanDirectionDefault( mode );
                    }
                }
                else if ( "1".equals( values.get( "en_fdir2" ) ) ) {
                    value = UpDownDirection.Off.code;
                    result.addItem( value );
                    result.addItem( UpDownDirection.Vertical.code );
                    result.addItem( UpDownDirection.Horizontal.code );
                    result.addItem( UpDownDirection.HorizontalVertical.code );
                    value = getFanDirectionDefault( mode );
                }
                else {
                    // With no direction support, Unknown is both the only item and the current
                    // value.
                    value = UpDownDirection.Unknown.code;
                    result.addItem( value );
                }
                break;
            default:
                value = UpDownDirection.Unknown.code;
                result.addItem( value );
        }

        result.current = value;
        return result;
    }


    /**
     * Check whether the device has any humidity control bit.
     *
     * @return true if humidity is included in the machine
     */
    public final boolean hasHumidityBits() {
        // Version "1" needs a Japanese unit whose model is in supportedModels. Versions "2" and
        // "3" check the low eight bits of s_humd: "16" gives true, while "256" gives false because
        // 256 & 0xFF is 0. A non-numeric s_humd and any other version give false.
        switch (cpvCode) {
            case "1":
                if (MapUtils.hasNonEmptyValue(values, "reg") && values.get("reg").equals("jp") && values.containsKey("model")) {
                    if (supportedModels.contains(values.get("model"))) return true;
                    else return false;
                }else return false;
            case "2":
            case "3":
                if ( MapUtils.hasNonEmptyValue( values, "s_humd" ) ) {
                    try {
                        int supportMask = Integer.parseInt( values.get( "s_humd" ) );
                        return ( supportMask & 0xFF ) != 0;
                    } catch ( NumberFormatException nfe ) {
                        return false;
                    }
                } else {
                    return false;
                }
        }
        return false;
    }

    /**
     * Get the list of up-down swing settings with the current value<br />
     *
     * @param mode Target mode
     * @return List of Up-Down direction and its current active mode<br />
     */
    public final ItemHolder<Integer> getVerticalSwing( final OperationMode mode  ) {
        // Reads up-down swing options only when s_fdir_ud is set and en_fdir2 is "1". Otherwise,
        // and on any parse problem, defaultVaneSettings is returned.
        ItemHolder<Integer> result = new ItemHolder<>();
        if (MapUtils.hasNonEmptyValue(values, "s_fdir_ud") && hasSecondaryFanDirection()) {
            int swings = -1;
            try {
                // s_fdir_ud is parsed as hexadecimal and masked to 16 bits. Bit 0x0001 adds Swing
                // and bit 0x0080 adds step positions, so "81" sets both. A value too large for an
                // int, such as "FFFFFFFF", fails to parse and returns the default list.
                swings = Integer.parseInt( values.get( "s_fdir_ud" ), 16 );
            } catch (NumberFormatException nfe) {
                return defaultVaneSettings();
            }
            swings &= 0xffff;
            if ((swings & 0x0001) == 0x0001) result.addItem( FanLevel.Swing.code );
            if ((swings & 0x0080) == 0x0080){
                int steps = -1;
                if (MapUtils.hasNonEmptyValue(values, "s_fdir_ud_step")){
                    try {
                        steps = Integer.parseInt(values.get("s_fdir_ud_step"));
                    }catch (NumberFormatException nfe){
                        return defaultVaneSettings();
                    }
                } else {
                    return defaultVaneSettings();
                }
                // The step count must be 0 to 5. Only 5 adds positions 1 to 5; a count from 0 to 4
                // adds none and leaves only what the Swing bit gave.
                if (steps<0 || steps>5) return defaultVaneSettings();
                else if (steps == 5){
                    result.addItem(1);
                    result.addItem(2);
                    result.addItem(3);
                    result.addItem(4);
                    result.addItem(5);
                }
            }
            // With "81" and step 5 the list is Swing and 1 to 5, and Off is not added. With "1" it
            // becomes Swing and Off. With "80" and step 3 it is only Off.
            if (result.items.size() == 0 || (result.items.size() == 1 && result.containsItem( FanLevel.Swing.code) )){
                result.addItem(FanLevel.Off.code); // Always add at least off
            }
            // The current value is the first ndfd character for the mode, read through
            // parseVaneMode. It is not checked against the list, and Humidity always gets Off.
            result.current = getSwingSetting( mode, 0 );
            return result;
        } else {
            return defaultVaneSettings();
        }
    }

    /**
     * Check that AC Machine supports fan rate control or not<br />
     * Always false in the "jp" region.
     *
     * @return true if it supports fan rate control
     */
    public final boolean isFanRateControlEnabled() {
        // Fan rate control needs a non-empty reg, and "jp" always gives false. For "th", a QA unit
        // returns true if auto or silent fan rates are enabled or if frate_steps yields at least
        // one step. A "th" unit that is not QA falls through to the default check, which needs
        // en_frate to be exactly "1".
        if (!MapUtils.hasNonEmptyValue(values, "reg")) return false;
        switch (values.get( "reg" )) {
            case "jp":
                break;
            case "th":
                if (isQaUnit()) {
                    // QA units: any of auto, silent or stepped fan rates
                    if ( isAutoFanRateEnabled() || isSilentFanRateEnabled() ) return true;
                    // This local holder hides the map field named values until the end of the if
                    // block. It only collects the output of addFrateSteps so its size can be
                    // checked.
                    ItemHolder<Integer> values = new ItemHolder<>();
                    addFrateSteps(values);
                    return values.items.size()>0 ;
                }
            default:
                if (MapUtils.hasNonEmptyValue(values, "en_frate") && values.get("en_frate").equals("1")) {
                    return true;
                }
        }
        return false;
    }

    /**
     * Get the list of left-right swing settings with the current value<br />
     *
     * @param mode Target mode
     * @return List of Left-Right direction and its current active mode<br />
     */
    public final ItemHolder<Integer> getHorizontalSwing( final OperationMode mode ) {

        // Off is always the first item and the starting current value, so a missing or unparseable
        // s_fdir_lr returns just Off with Off current. Unlike getVerticalSwing, this method does
        // not check en_fdir2.
        ItemHolder<Integer> result = new ItemHolder<>();
        result.addItem( HorizontalDirection.Off.code );
        result.current = HorizontalDirection.Off.code;
        if ( !MapUtils.hasNonEmptyValue( values, "s_fdir_lr" )) {
            return result;
        }

        int swings = -1;
        try {
            swings = Integer.parseInt( values.get( "s_fdir_lr" ), 16 );
        }
        catch ( NumberFormatException nfe ) {
            return result;
        }

        // Only bit 0x0001 of the hex mask is used here, and it adds Swing. The current value is
        // the second ndfd character read through parseSwingState, so an ndfd3 of "SS" gives Swing
        // for Cool, and a digit gives its number.
        swings &= 0xffff;
        if ( ( swings & 0x0001 ) == 0x0001 ) result.addItem( HorizontalDirection.Swing.code );
        result.current = getSwingSetting( mode, 1 );
        return result;
    }

    /**
     * Is enabled auto fan rate or not.<br />
     *
     * Returns as follows.<br />
     *    a).[en_frate_auto] not exist ⇒ true<br />
     *    b).[en_frate_auto] exist &ltValue == 1&gt ⇒ true<br />
     *    c).[en_frate_auto] exist &ltValue != 1&gt ⇒ false<br />
     *
     *
     * @return true: enable <br />
     *         false: disable<br />
     *
     */
    public final boolean isAutoFanRateEnabled() {
        // A key that is present with a null or empty value counts as present, so it gives false
        // rather than true.
        if(!values.containsKey("en_frate_auto")) {
            return true;
        }
        return hasNonEmptyValue( "en_frate_auto" ) && values.get( "en_frate_auto" ).equals( "1" );
    }

    /**
     * Check that AC Machine supports fan direction control.
     *
     * @return true if it supports fan dir control
     */
    public final boolean isFanDirectionEnabled() {

        // A non-empty reg is required first. QA units depend only on s_fdir being "1". For
        // versions "0" and "1", s_fdir must be "1" or "3", and a missing s_fdir gives false.
        // Versions "2" and "3" need en_fdir to be "1", and other versions give false.
        if ( !MapUtils.hasNonEmptyValue( values, "reg" ) ) {
            return false;
        }

        if (isQaUnit()) {
            return MapUtils.hasNonEmptyValue( values, "s_fdir" ) && values.get( "s_fdir" ).equals( "1" );
        }

        switch ( cpvCode ) {
            case "0": case "1":
                if ((String) values.get("s_fdir") == null ) {
                    return false;
                }
                // Here s_fdir "3" also turns direction control on, while getFanDirections only
                // tells "1" apart from all other values.
                return ( MapUtils.hasNonEmptyValue( values, "s_fdir" ) && values.get( "s_fdir" ).equals( "1" ) ) ||
                        values.get("s_fdir").equals("3");

            case "2":
            case "3":
                return ( MapUtils.hasNonEmptyValue( values, "en_fdir" ) && values.get( "en_fdir" ).equals( "1" ));

            default:
                return false;
        }
    }

    /**
     * Gates getVerticalSwing: true only when en_fdir2 is exactly "1".
     */
    public final boolean hasSecondaryFanDirection() {
        return MapUtils.hasNonEmptyValue(values, "en_fdir2" ) && "1".equals(values.get("en_fdir2" ));
    }

    /**
     * Has schedule timer or not ("en_scdltmr" is "1" or "2")<br />
     *
     * @return [true]: Supported<br />
     *         [false]: False
     */
    public final boolean hasScheduleTimer() {
        // A missing en_scdltmr makes equals throw NullPointerException, which gives false. Any
        // value other than "1" or "2" also gives false.
        try {
            boolean result = values.get( "en_scdltmr" ).equals( "1" ) || values.get( "en_scdltmr" ).equals( "2" );
            return result;
        } catch ( NullPointerException npe ) {
            getClass().getSimpleName();
            return false;
        }
    }

    /**
     * Get device region information
     *
     * @return [true]: Japan <br />
     *         [false]:Otherwise<br />
     */
    public final boolean isJapanRegion() {
        // A missing reg makes equals throw and gives false. The comparison is case sensitive, so
        // "JP" gives false.
        try {
            return values.get("reg").equals("jp");
        } catch (NullPointerException npe) {
            getClass().getSimpleName();
            return false;
        }
    }

    /**
     * Return is Separable Ipw<br />
     *
     * @return true: Supported<br />
     *         false: NA<br />
     */
    public final boolean hasSeparateIpw() {
        try {
            // When the condition fails, cases "1" to "3" fall through to the false return. The
            // check reads "cpv" from the map rather than cpvCode, and needs cpv_minor other than
            // "00" and en_ipw_sep "1". A missing adp_kind makes the switch on a null string throw,
            // and a missing key in the condition throws too; both give false. adp_kind "0", "4"
            // and any other value give false.
            switch (values.get("adp_kind")) {
                case "1":
                case "2":
                case "3":
                    if ( values.get( "cpv" ).equals( "3" ) && !values.get( "cpv_minor" ).equals( "00" ) && values.get( "en_ipw_sep" ).equals( "1" ) ) {
                        return true;
                    }

                case "0":
                default:
                    return false;
            }
        } catch (NullPointerException npe) {
            getClass().getSimpleName();
            return false;
        }
    }

    /**
     * Only version "3" can report demand control, and it needs cpv_minor other than "00" and dmnd
     * "1". When cpv_minor is "00", dmnd is never read. A missing cpv_minor, or a missing dmnd once
     * it is read, gives false through the catch.
     */
    public final boolean hasDemandControl(){
        try {
            boolean result = false;
            switch ( cpvCode ) {
                case "3":
                    result = !values.get( "cpv_minor" ).equals( "00" ) && values.get( "dmnd" ).equals( "1" );
                    break;
            }
            return result;
        } catch (NullPointerException npe) {
            getClass().getSimpleName();
            return false;
        }
    }

    public final boolean hasSpecialMode() {
        // Needs a non-empty reg other than "th", a version from "0" to "3", and a non-empty
        // cpv_minor other than "00". Bit 0x04 of en_spmode then decides, so "5" gives true and "3"
        // gives false. A missing en_spmode makes parseInt throw NumberFormatException, which gives
        // false.
        if ( MapUtils.hasNonEmptyValue( values, "reg" ) && !values.get( "reg" ).equals( "th" ) ) {
            switch ( cpvCode ) {
                case "0": case "1": case "2": case "3":
                    if ( MapUtils.hasNonEmptyValue( values, "cpv_minor" ) && !values.get( "cpv_minor" ).equals( "00" ) ) {
                        try {
                            int level = Integer.parseInt( values.get( "en_spmode" ) );
                            return ( level & 0x04 ) != 0;
                        }
                        catch ( NumberFormatException nfe ) {
                            return false;
                        }
                    }
            }
        } else {
            return false;
        }
        return false;
    }

    /**
     * Get the list of supported operation modes.<br />
     * The current mode is set to Auto only when the list cannot be built.
     *
     * @return List of supported operation modes<br />
     */
    public final ItemHolder getSupportedModes() {
        // Each handled version adds Auto, Cool, Heat, Fan and Dry first and GuardHighTemperature
        // last. Version "1" adds Humidity for models in supportedModels and always adds Laundry.
        // Versions "2" and "3" add Humidity when humd is "1" and Laundry when land is "1".
        ItemHolder<Integer> result = new ItemHolder<>();

        try {
            switch ( cpvCode ) {
                case "0":
                    result.addItem( OperationMode.Auto.code );
                    result.addItem( OperationMode.Cool.code );
                    result.addItem( OperationMode.Heat.code );
                    result.addItem( OperationMode.Fan.code );
                    result.addItem( OperationMode.Dry.code );
                    result.addItem( OperationMode.GuardHighTemperature.code );
                    break;
                case "1":
                    result.addItem( OperationMode.Auto.code );
                    result.addItem( OperationMode.Cool.code );
                    result.addItem( OperationMode.Heat.code );
                    result.addItem( OperationMode.Fan.code );
                    result.addItem( OperationMode.Dry.code );
                    if (supportedModels.contains(values.get("model"))) result.addItem(OperationMode.Humidity.code);
                    result.addItem( OperationMode.Laundry.code );
                    result.addItem( OperationMode.GuardHighTemperature.code );
                    break;
                case "2":
                case "3":
                    result.addItem( OperationMode.Auto.code );
                    result.addItem( OperationMode.Cool.code );
                    result.addItem( OperationMode.Heat.code );
                    result.addItem( OperationMode.Fan.code );
                    result.addItem( OperationMode.Dry.code );
                    if ( values.get( "humd" ).equals( "1" ) ) {
                        result.addItem( OperationMode.Humidity.code );
                    }
                    if ( values.get( "land" ).equals( "1" ) ) result.addItem( OperationMode.Laundry.code );
                    result.addItem( OperationMode.GuardHighTemperature.code );
                    break;
                default:
                    result.current = OperationMode.Auto.code;
                    return result;
            }

        }catch (NullPointerException ignore) {
            // A missing humd or land throws after Auto, Cool, Heat, Fan and Dry were added, plus
            // Humidity when only land is missing. Those items stay in the list, and current
            // becomes Auto.
            result.current = OperationMode.Auto.code;
        }
        return result;
    }

    /**
     * True only when subtype is exactly "qa"; a missing, null or empty subtype gives false.
     * getTempRange, isFanRateControlEnabled and isFanDirectionEnabled branch on this.
     */
    public final boolean isQaUnit() {
        boolean result = false;
        if ( !values.containsKey( "subtype" ) ) {
            return result;
        }

        String subtype = values.get( "subtype" );
        result = ( subtype != null && !subtype.isEmpty() && subtype.equals( "qa" ) );
        return result;
    }

    /**
     * True only when adp_kind is exactly "4"; a missing, null or empty value gives false.
     */
    public final boolean isAdpKindFour() {
        boolean result = false;
        if ( !values.containsKey( "adp_kind" ) ) {
            return result;
        }

        String adpKind = values.get( "adp_kind" );
        result = ( adpKind != null && !adpKind.isEmpty() && adpKind.equals( "4" ) );
        return result;
    }

    /**
     * Returns the special modes (Off, Powerful, Econo) supported by the machine and the
     * currently active one.<br />
     * None is returned outside a known non-"th" region, Unknown when the modes
     * cannot be determined.
     *
     * @return List of special modes and the current one
     */
    public final ItemHolder getSpecialModes() {
        ItemHolder<Integer> result = new ItemHolder<>();
        // mode stays Unknown until adv has been read successfully, which is why the catch can
        // reuse it as the current value.
        int mode = SpecialMode.Unknown.code;
        // With no reg, or with reg "th", the list stays empty and current is None. Versions "0" to
        // "2", version "3" with cpv_minor "00", a version "3" unit with neither en_spmode bit 0x01
        // nor 0x02, and any other version all give an empty list with Unknown.
        if ( !MapUtils.hasNonEmptyValue( values, "reg" ) || values.get( "reg" ).equals( "th" ) ) {
            result.current = SpecialMode.None.code;
            return result;
        }
        try {
            switch ( cpvCode ) {
                case "0":
                    mode = SpecialMode.Unknown.code;
                    result.current = mode;
                    break;
                case "1":
                    mode = SpecialMode.Unknown.code;
                    result.current = mode;
                    break;
                case "2":
                    mode = SpecialMode.Unknown.code;
                    result.current = mode;
                    break;
                case "3":
                    if ( values.get( "cpv_minor" ).equals( "00" ) ) {
                        result.current = SpecialMode.Unknown.code;
                    } else {

                        // For en_spmode "3" and adv "12", the list is Off, Powerful, Econo with
                        // current 12, and adv "2" gives current 2. A non-numeric or missing
                        // en_spmode throws before any item is added. A missing adv throws after
                        // the items were added, so they stay in the list and current becomes
                        // Unknown.
                        int spmode = Integer.parseInt( values.get( "en_spmode" ) );
                        if ( ( ( spmode & 0x01 ) != 0 ) || ( ( spmode & 0x02 ) != 0 ) ) {

                            // 「モード」を追加
                            result.addItem( SpecialMode.Off.code );
                            if ( ( spmode & 0x01 ) != 0 ) {
                                // パワフルは対応してるよ
                                result.addItem( SpecialMode.Powerful.code );
                            }
                            if ( ( spmode & 0x02 ) != 0 ) {
                                // Econoは対応してるよ
                                result.addItem( SpecialMode.Econo.code );
                            }

                            // 「現在のモード」を算出
                            String adv = values.get( "adv" );
                            if ( adv.equals( "2" ) || adv.equals( "12" ) ) {
                                mode = Integer.parseInt( adv );
                            } else {
                                // その他（""や"00"など、謎状態）
                                mode = SpecialMode.Off.code;
                            }
                            result.current = mode;
                        } else {
                            // no special mode supported
                            result.current = SpecialMode.Unknown.code;
                        }
                    }
                    break;
                default:
                    result.current = SpecialMode.Unknown.code;
                    break;
            }
        } catch ( NumberFormatException | NullPointerException e ) {
            result.current = mode;
        }
        return result;
    }

    /**
     * True only when model_type is exactly "C". A missing key makes equals throw
     * NullPointerException, which gives false.
     */
    public final boolean isCommercialType () {
        try {
            return values.get( "model_type" ).equals( "C" );
        } catch (NullPointerException npe) {
            getClass().getSimpleName();
            return false;
        }
    }
}
