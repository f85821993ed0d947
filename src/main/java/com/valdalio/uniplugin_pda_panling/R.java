package com.valdalio.uniplugin_pda_panling;

public final class R {
    private R() {
        // 防止实例化
    }

    public static final class string {
        public static int app_name = 2131755152;
        
        private string() {
            // 防止实例化
        }
    }
}
