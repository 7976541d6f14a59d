/*
 * Turns the schedule "format" string into an integer format code.
 */
package jp.co.peldarel.dknetlib.a.a.schedule;

/**
 * Format of a schedule, as given by its "format" value.
 */
public final class ScheduleFormat {
    /**
     * The assignments in this initialiser give LEGACY the value 1 and V1 the value 2.
     */
    private static final int[] FORMATS = new int[]{
            LEGACY = 1,
            V1 = 2
    };

    public final static int LEGACY;
    public final static int V1;

    /**
     * Only the exact string "v1" yields V1. Null, an empty string and any other value yield
     * LEGACY.
     */
    public static int parse(String input) {
        int format;

        if (input == null) {
            return LEGACY;
        }

        switch (input) {
            case "v1":
                format = ScheduleFormat.V1;
                break;
            default:
                format = ScheduleFormat.LEGACY;
        }

        return format;
    }

    protected ScheduleFormat() {
    }
}
