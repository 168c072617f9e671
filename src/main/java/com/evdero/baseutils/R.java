package com.evdero.baseutils;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int notification = 2131165379;

        private drawable() {
        }
    }

    public static final class string {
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


        private string() {
        }
    }
}
