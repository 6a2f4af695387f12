package com.prirovex.bms;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ae_mark = 2130968576;
        public static int ae_mark_dark = 2130968577;
        public static int anant_wordmark = 2130968578;
        public static int ic_alert = 2130968600;
        public static int ic_arrow_down = 2130968601;
        public static int ic_arrow_up = 2130968602;
        public static int ic_back = 2130968603;
        public static int ic_battery = 2130968604;
        public static int ic_bluetooth = 2130968605;
        public static int ic_bluetooth_off = 2130968606;
        public static int ic_cells = 2130968613;
        public static int ic_check = 2130968614;
        public static int ic_gauge = 2130968615;
        public static int ic_minus = 2130968616;
        public static int ic_qr = 2130968617;
        public static int ic_settings = 2130968618;
    }

    public static final class font {
        private font() {
        }

        public static int ibm_plex_mono_medium = 2131034112;
        public static int ibm_plex_mono_regular = 2131034113;
        public static int ibm_plex_mono_semibold = 2131034114;
        public static int ibm_plex_sans_medium = 2131034115;
        public static int ibm_plex_sans_regular = 2131034116;
        public static int ibm_plex_sans_semibold = 2131034117;
        public static int roboto_mono_bold = 2131034118;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131296256;
        public static int ic_launcher_foreground = 2131296257;
        public static int ic_launcher_round = 2131296258;
    }

    public static final class color {
        private color() {
        }

        public static int ic_launcher_background = 2130837519;
        public static int window_background = 2130837524;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131361795;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_AEtools = 2131427337;
    }

    public static final class xml {
        private xml() {
        }

        public static int backup_rules = 2131558400;
        public static int data_extraction_rules = 2131558401;
    }
}
