package com.pellabex.android;

public final class R {

    public static final class color {
        public static int ic_launcher_background = 2131034165;

        private color() {
        }
    }

    public static final class drawable {
        public static int ha_bridge_icon = 2131165273;
        public static int ic_launcher_foreground = 2131165280;
        public static int ic_launcher_monochrome = 2131165281;
        public static int ic_scan = 2131165282;
        public static int ic_splash_logo = 2131165283;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;

        private mipmap() {
        }
    }

    public static final class style {
        public static int Theme_PellaBex = 2131689745;
        public static int Theme_PellaBex_Base = 2131689746;
        public static int Theme_PellaBex_Starting = 2131689747;

        private style() {
        }
    }

    private R() {
    }
}
