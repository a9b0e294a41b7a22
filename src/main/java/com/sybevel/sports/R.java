package com.sybevel.sports;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7f020004;
        private color() {}
    }

    public static final class id {
        public static int btnRetry = 0x7f050030;
        public static int nativeTopBar = 0x7f05004a;
        public static int offlineContainer = 0x7f050050;
        public static int progressBar = 0x7f050053;
        public static int swipeRefresh = 0x7f05005a;
        public static int webView = 0x7f05007e;
        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f070000;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_foreground = 0x7f080001;
        public static int ic_launcher_round = 0x7f080002;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f090003;
        private string() {}
    }

    public static final class style {
        public static int Theme_KYMSports = 0x7f0a0009;
        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f0c0000;
        public static int data_extraction_rules = 0x7f0c0001;
        public static int file_paths = 0x7f0c0002;
        private xml() {}
    }
}
