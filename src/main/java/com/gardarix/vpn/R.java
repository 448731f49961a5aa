package com.gardarix.vpn;

public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 2130771968;

        private mipmap() {}
    }

    public static final class style {
        public static int AppTheme = 2130837504;

        private style() {}
    }
}
