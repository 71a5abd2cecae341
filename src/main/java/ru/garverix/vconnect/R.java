package ru.garverix.vconnect;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_stat = 0x7f070065;
        public static int launch_background = 0x7f070066;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
    }

    public static final class style {
        private style() {}
        public static int LaunchTheme = 0x7f0e00a2;
        public static int NormalTheme = 0x7f0e00a3;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f100000;
        public static int network_security_config = 0x7f100002;
    }
}
