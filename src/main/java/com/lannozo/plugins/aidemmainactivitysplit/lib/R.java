package com.lannozo.plugins.aidemmainactivitysplit.lib;

public final class R {
    private R() {}

    public static final class string {
        public static final int premissions_close_btn = 2131361866;
        public static final int premissions_ok_btn = 2131361867;
        public static final int premissions_retry_btn = 2131361868;
        public static final int premissions_settings_btn = 2131361869;
        public static final int premissions_text_1 = 2131361870;
        public static final int premissions_text_2 = 2131361871;
        public static final int premissions_title = 2131361872;
        private string() {}
    }
}
