package jp.co.peldarel.dknetlib.info.impl;

/**
 * Label of an Endpoint progress report: DEFAULT for none, PROGRESS while the firmware is sent,
 * REBOOT while the adapter applies it and restarts.
 */
public final class RequestLabel {
    public static final int DEFAULT = 0;
    public static final int PROGRESS = 1;
    public static final int REBOOT = 2;

    private RequestLabel() {
    }
}
