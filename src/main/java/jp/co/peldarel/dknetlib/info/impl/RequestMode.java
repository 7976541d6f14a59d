/*
 * Gives each request an integer id from 1 to 46, each distinct and none at 0, plus six aliases
 * that reuse ids already taken; there is no state and nothing to call.
 */
package jp.co.peldarel.dknetlib.info.impl;

/**
 * Request ids that RequestDispatcher switches on, one per request. The second group are other
 * names for the same requests and carry the same value.
 */
public final class RequestMode {
    /**
     * Ids run from 1 to 46 with no gaps or repeats; a value given twice here would make two
     * requests impossible to tell apart wherever the id is switched on.
     */
    public static final int BASIC_INFO = 1;
    public static final int MODE = 2;
    public static final int STATUS = 3;
    public static final int ENERGY = 4;
    public static final int NOTIFY = 5;
    public static final int GROUP = 6;
    public static final int FAN = 7;
    public static final int TEMPERATURE = 8;
    public static final int HUMIDITY = 9;
    public static final int SWING = 10;
    public static final int POWER = 11;
    public static final int MESSAGE = 12;
    public static final int PUSH_NOTICE = 13;
    public static final int MESSAGE_EXIST = 14;
    public static final int TIMER = 15;
    public static final int SETTING = 16;
    public static final int POWER_HISTORY = 17;
    public static final int INFO = 18;
    public static final int NETWORK_SETTING = 19;
    public static final int WIFI_SETTING = 20;
    public static final int WIFI_SCAN_RESULT = 21;
    public static final int DATE_TIME = 22;
    public static final int PROG_SUM = 23;
    public static final int ACCOUNT_INFO = 24;
    public static final int DEVICE_LIST = 25;
    public static final int CONFIG = 26;
    public static final int HOLIDAY = 27;
    public static final int LOGIN = 28;
    public static final int REVOKE_TOKEN = 29;
    public static final int MESSAGE_READ = 30;
    public static final int RESET = 31;
    public static final int ACCOUNT_PASSWORD = 32;
    public static final int CONNECT_HOME_ONLY = 33;
    public static final int LED = 34;
    public static final int ICON = 35;
    public static final int NAME = 36;
    public static final int LOCATION = 37;
    public static final int LOGIN_PASSWORD = 38;
    public static final int TIMEZONE = 39;
    public static final int ADAPTER_LOCK = 40;
    public static final int NOTIFY_DATE_TIME = 41;
    public static final int REBOOT = 42;
    public static final int FIRMWARE_UPDATE = 43;
    public static final int TERMINAL_REGISTRATION = 44;
    public static final int TERMINAL_UNREGISTRATION = 45;
    public static final int REFRESH_TOKEN = 46;

    // /aircon/get_sensor_info, get_model_info, get_control_info; /common/get_progsum,
    // get_datetime, notify_date_time
    public static final int SENSOR_INFO = ENERGY;
    /**
     * Because an alias shares its value, a switch can name only one of the pair: case MODEL_INFO
     * next to case STATUS fails to compile as a duplicate label.
     */
    public static final int MODEL_INFO = STATUS;
    public static final int CONTROL_INFO = MODE;
    public static final int FW_CHECKSUM = PROG_SUM;
    public static final int DATE_TIME_INFO = DATE_TIME;
    public static final int DATE_TIME_SETTING = NOTIFY_DATE_TIME;

    /**
     * Protected rather than private, so a subclass or a class in this package can still create an
     * instance, though it holds no state.
     */
    protected RequestMode() {
    }
}
