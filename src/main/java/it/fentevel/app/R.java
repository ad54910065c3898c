package it.fentevel.app;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static int app_name = 0x7F040000;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7F050000;
    }

    public static final class drawable {
        private drawable() {}

        public static int tab_archive = 0x7F010001;

        public static int tab_chat = 0x7F010002;

        public static int tab_saved = 0x7F010003;

        public static int tab_search = 0x7F010004;

        public static int tab_tools = 0x7F010005;
        public static int ic_news = 0x7F010000;
    }

    public static final class id {
        private id() {}

        public static int cover_path = 0x7F020000;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7F030000;
    }
}
