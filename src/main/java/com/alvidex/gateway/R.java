package com.alvidex.gateway;

public final class R {

    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0b0001;
        public static int google_app_id = 0x7f0b0024;
        public static int google_api_key = 0x7f0b0023;
        public static int google_storage_bucket = 0x7f0b0026;
        public static int notif_channel_name = 0x7f0b0065;
        public static int notif_channel_description = 0x7f0b0064;
        public static int notif_starting = 0x7f0b006c;
        public static int notif_online = 0x7f0b0068;
        public static int notif_online_pending = 0x7f0b0069;
        public static int notif_sending = 0x7f0b006a;
        public static int notif_sending_count = 0x7f0b006b;
        public static int notif_offline = 0x7f0b0066;
        public static int notif_offline_paused = 0x7f0b0067;
        public static int project_id = 0x7f0b006d;
        public static int gcm_defaultSenderId = 0x7f0b0022;
        public static int google_crash_reporting_api_key = 0x7f0b0025;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f03000f;
        public static int alvidex_black = 0x7f030012;
        public static int alvidex_white = 0x7f030013;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_stat_gateway = 0x7f05001b;
        public static int ic_logout = 0x7f05001c;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_round = 0x7f090002;
        public static int ic_launcher_foreground = 0x7f090001;
    }

    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 0x7f0e0000;
        public static int mms_file_paths = 0x7f0e0001;
    }

    public static final class style {
        private style() {}
        public static int Theme_Stech = 0x7f0c0009;
    }
}
