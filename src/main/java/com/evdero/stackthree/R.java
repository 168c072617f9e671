package com.evdero.stackthree;

public final class R {
    private R() {}
    public static final class color {
        private color() {}

        public static final int game_background = 2131034236;
        public static final int transparent = 2131034734;
        public static final int window_background = 2131034735;
    }
    public static final class drawable {
        private drawable() {}
        public static final int launchimage = 2131165340;
        public static final int notification = 2131165379;
    }
    public static final class id {
        private id() {}
        public static final int frame = 2131230915;
        public static final int fullscreen_content_web = 2131230916;
        public static final int imageView = 2131230937;
    }
    public static final class layout {
        private layout() {}
        public static final int activity_main = 2131427356;
    }
    public static final class mipmap {
        private mipmap() {}
        public static final int ic_launcher = 2131558400;
    }
    public static final class string {
        private string() {}
        public static final int admob_app_id = 2131755035;
        public static final int app_misconfigured = 2131755037;
        public static final int app_name = 2131755038;
        public static final int asset_statements = 2131755040;
        public static final int cancel = 2131755043;
        public static final int facebook_app_id = 2131755094;
        public static final int google_play_app_id = 2131755096;
        public static final int jsLocale = 2131755100;
        public static final int license_failed = 2131755101;
        public static final int sign_in_failed = 2131755208;
        public static final int switch_browser = 2131755210;
        public static final int switch_browser_dialog_message = 2131755211;
        public static final int switch_browser_dialog_title = 2131755212;
    }
    public static final class style {
        private style() {}
        public static final int AppTheme = 2131820552;
    }
    public static final class xml {
        private xml() {}
        public static final int network_security_config = 2131951616;
    }
}
