package com.eltetix.nutrition.coach;

public final class R {
    private R() { }

    public static final class drawable {
        private drawable() { }
        public static int ic_twj = 2130968597;
        public static int twj_logo_icon = 2130968610;
    }

    public static final class id {
        private id() { }
        public static int widget_clock = 2131034196;
        public static int widget_detail = 2131034197;
        public static int widget_root = 2131034198;
        public static int widget_title = 2131034199;
    }

    public static final class layout {
        private layout() { }
        public static int fasting_widget = 2131165185;
    }

    public static final class string {
        private string() { }
        public static int widget_description = 2131296276;
    }

    public static final class xml {
        private xml() { }
        public static int fasting_widget_info = 2131492864;
    }
}
