package com.fenmelix.gouncle;

public final class R {
    private R() {}
    public static final class drawable {
        public static int ic_note = 0x7f020000;
        private drawable() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 0x7f030000;
        public static int ic_launcher_fg = 0x7f030001;
        private mipmap() {}
    }
    public static final class color {
        public static int ic_bg = 0x7f010000;
        private color() {}
    }
}
