package jp.co.peldarel.dknetlib;

public final class R {

    private R() {
        // limits access to constructor
    }

    public static final class TimeZoneRes {

        public static final int time_zone_dst_value = 0x7f020003;
        public static final int time_zone_name_value = 0x7f020004;
        public static final int time_zone_value = 0x7f020005;
    }
}
