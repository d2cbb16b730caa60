package com.fendaza.anouk;

public final class R {

    private R() {}

    public static final class color {
        private color() {}

        public static int anouk_blue = 0x7f020002;
    }

    /** Font resources (res/font/). */
    public static final class font {
        private font() {}

        public static int nunito = 0x7f050000;
    }

    public static final class drawable {
        private drawable() {}

        public static int logo_white = 0x7f040007;
        public static int symbol_white = 0x7f040015;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_foreground = 0x7f090001;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0b0001;
    }

    public static final class style {
        private style() {}

        public static int Theme_Anouk = 0x7f0c000a;
    }
}
