package com.gardalio.hostapp;

public final class R {

    private R() {}

    public static final class id {
        private id() {}
        public static int webView = 2131231210;
        public static int progressBar = 2131231074;
        public static int listDevices = 2131230958;
        public static int btnRefresh = 2131230819;
        public static int btnBack = 2131230818;
        public static int tvStatus = 2131231195;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
        public static int activity_printer_select = 2131427357;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131689500;
        public static int select_printer = 2131689640;
    }

    public static final class style {
        private style() {}
        public static int Theme_HostApp = 2131755559;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131886080;
    }

    public static final class drawable {
        private drawable() {}
        public static int ticket_logo = 2131165402;
    }

    public static final class color {
        private color() {}
        public static int colorPrimary = 2131034159;
        public static int colorPrimaryDark = 2131034160;
        public static int colorAccent = 2131034157;
        public static int colorBackground = 2131034158;
    }
}
