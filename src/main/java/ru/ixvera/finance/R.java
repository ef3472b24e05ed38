package ru.ixvera.finance;

public final class R {
    private R() { }

    public static final class style {
        private style() { }
        public static int FinanceTheme = 0x7f030000;
    }

    public static final class mipmap {
        private mipmap() { }
        public static int ic_launcher = 0x7f020000;
    }

    public static final class drawable {
        private drawable() { }
        public static int launch_background = 0x7f010000;
    }
}
