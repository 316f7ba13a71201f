package com.galnorel.smartfriend;

public final class R {
    public static final class xml {
        public static final int accessibility_service_config = 0x7f030000;
        public static final int device_admin = 0x7f030001;
    }
    public static final class mipmap {
        public static final int ic_launcher = 0x7f010000;
        public static final int ic_launcher_round = 0x7f010001;
    }
    public static final class string {
        public static final int app_name = 0x7f020001;
        public static final int accessibility_desc = 0x7f020000; // এক্সেসিবিলিটি ডেসক্রিপশন
        public static final int copyright_notice = 0x7f020002;   // কপিরাইট নোটিশ
    }
}
