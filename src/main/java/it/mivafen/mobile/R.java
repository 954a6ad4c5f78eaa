package it.mivafen.mobile;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int mivafen_icon = 0x7f040021;
    }
    public static final class id {
        private id() {}
        public static int station_details = 0x7f05003f;
        public static int station_title = 0x7f050040;
    }
    public static final class layout {
        private layout() {}
        public static int station_notification = 0x7f070007;
    }
    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f0a0000;
    }
}
