package top.dratemex.exchange;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 0x7f040000;
        public static int no_file_picker = 0x7f040001;
        private string() {}
    }

    public static final class drawable {
        public static int dratemex_mark = 0x7f020007;
        public static int coin_trx = 0x7f020005;
        public static int coin_btc = 0x7f020001;
        public static int coin_eth = 0x7f020003;
        public static int coin_bnb = 0x7f020000;
        public static int coin_sol = 0x7f020004;
        public static int coin_usdt = 0x7f020006;
        public static int coin_doge = 0x7f020002;
        private drawable() {}
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f010000;
        private color() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f030000;
        public static int ic_launcher_round = 0x7f030003;
        public static int ic_launcher_foreground = 0x7f030001;
        public static int ic_launcher_monochrome = 0x7f030002;
        private mipmap() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f050000;
        private style() {}
    }
}
