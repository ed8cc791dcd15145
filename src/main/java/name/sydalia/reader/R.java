package name.sydalia.reader;

public final class R {
    private R() {}

    public static final class color {
        public static int splash_background = 0x7f060059;

        private color() {}
    }

    public static final class drawable {
        public static int launch_background = 0x7f080061;
        public static int splash_icon = 0x7f080070;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_round = 0x7f0e0001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0f0021;

        private string() {}
    }

    public static final class style {
        public static int LaunchTheme = 0x7f1000a5;
        public static int NormalTheme = 0x7f1000a6;

        private style() {}
    }

    public static final class xml {
        public static int filepaths = 0x7f120000;

        private xml() {}
    }
}
