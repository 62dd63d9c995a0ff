package com.dormevex.tagcloud;

public final class R {
    private R() {
    }

    public static final class string {
        public static int app_name = 2131492892;
        private string() {
        }
    }

    public static final class color {
        public static int tagcloud_accent = 2131034210;
        public static int tagcloud_background = 2131034211;
        private color() {
        }
    }

    public static final class style {
        public static int Theme_TagCloud = 2131558666;
        private style() {
        }
    }

    public static final class drawable {
        public static int barcode_12345678 = 2131165263;
        public static int ic_th_arrow = 2131165299;
        public static int ic_th_back = 2131165300;
        public static int ic_th_barcode = 2131165301;
        public static int ic_th_box = 2131165302;
        public static int ic_th_chevron = 2131165303;
        public static int ic_th_globe = 2131165304;
        public static int ic_th_grid = 2131165305;
        public static int ic_th_history = 2131165306;
        public static int ic_th_layers = 2131165307;
        public static int ic_th_link = 2131165308;
        public static int ic_th_nfc = 2131165309;
        public static int ic_th_person = 2131165310;
        public static int ic_th_radio = 2131165311;
        public static int ic_th_shield = 2131165312;
        public static int ic_th_sync = 2131165313;
        public static int ic_th_tag = 2131165314;
        public static int ic_th_templates = 2131165315;
        public static int ic_th_unlink = 2131165316;
        public static int taghub_app_mark = 2131165330;
        public static int taghub_hero_esl = 2131165331;
        private drawable() {
        }
    }
}
