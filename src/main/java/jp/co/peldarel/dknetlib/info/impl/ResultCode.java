/*
 * Status codes parsed from server text, where words are separated by spaces instead of
 * underscores.
 */
package jp.co.peldarel.dknetlib.info.impl;

public enum ResultCode {
    UNKNOWN,
    OK,
    NG,
    IMPOSSIBLE,
    LOCK_PW_NG,
    ACCOUNT_NG,
    PMODE_NG,
    LOCK_NG,
    SERIAL_NG,
    NOT_ACCESS,
    NO_RECORD,
    PART_OK,
    ADV_NG,
    THROUGH,
    NOT_DEVICE_TOKEN,
    REGISTERED_TOKEN,
    LPW_NG,
    PARAM_NG,
    INTERNAL_NG,
    STATUS_NG,
    TRUST_NG,
    AUTH_NG,
    EXPIRE;

    public static ResultCode fromString(String target) {
        // Matching is exact and case-sensitive, so "LOCK NG" gives LOCK_NG while "LOCK_NG" or "ok"
        // give UNKNOWN. Two texts map to SERIAL_NG. This method never returns LOCK_PW_NG,
        // NOT_ACCESS or REGISTERED_TOKEN. A null target throws NullPointerException.
        switch (target) {
            case "OK":
                return OK;
            case "NG":
                return NG;
            case "IMPOSSIBLE":
                return IMPOSSIBLE;
            case "LOCK NG":
                return LOCK_NG;
            case "ACCOUNT NG":
                return ACCOUNT_NG;
            case "SERIAL NG":
            case "SERIAL IF FAILURE":
                return SERIAL_NG;
            case "ADV NG":
                return ADV_NG;
            case "PART OK":
                return PART_OK;
            case "LPW NG":
                return LPW_NG;
            case "PARAM NG":
                return PARAM_NG;
            case "INTERNAL NG":
                return INTERNAL_NG;
            case "STATUS NG":
                return STATUS_NG;
            case "THROUGH":
                return THROUGH;
            case "PMODE NG":
                return PMODE_NG;
            case "NOT DEVICE TOKEN":
                return NOT_DEVICE_TOKEN;
            case "NO RECORD":
                return NO_RECORD;
            case "AUTH NG":
                return AUTH_NG;
            case "TRUST NG":
                return TRUST_NG;
            case "EXPIRE":
                return EXPIRE;
            default:
                return UNKNOWN;
        }
    }
}
