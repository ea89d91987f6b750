package gr.peldero.tv2;

public final class R {
    private R() {}

    public static final class color {
        public static int accent = 0x7f060019;
        public static int accent_soft = 0x7f06001c;

        public static int bg = 0x7f060023;

        public static int black = 0x7f060024;

        public static int good = 0x7f06003e;

        public static int ic_launcher_background = 0x7f060041;

        public static int line = 0x7f060042;

        public static int muted = 0x7f06004f;

        public static int muted2 = 0x7f060050;

        public static int panel = 0x7f060054;

        public static int panel2 = 0x7f060055;

        public static int text = 0x7f06006a;

        private color() {}
    }

    public static final class drawable {
        public static int bg_card = 0x7f08004f;

        public static int bg_card_focus = 0x7f080050;

        public static int bg_chip = 0x7f080051;

        public static int bg_epg_program = 0x7f080052;

        public static int bg_live = 0x7f080053;

        public static int bg_logo = 0x7f080054;

        public static int bg_radio_item = 0x7f080055;

        public static int bg_search = 0x7f080056;

        public static int bg_top = 0x7f080057;

        public static int ic_back = 0x7f0800b1;

        public static int ic_clock = 0x7f0800b8;

        public static int ic_launcher_foreground = 0x7f0800b9;

        public static int ic_next = 0x7f0800ba;

        public static int ic_open = 0x7f0800bb;

        public static int ic_pause = 0x7f0800bc;

        public static int ic_play = 0x7f0800bd;

        public static int ic_prev = 0x7f0800be;

        public static int ic_radio = 0x7f0800bf;

        public static int ic_refresh = 0x7f0800c0;

        public static int ic_search = 0x7f0800c1;

        public static int ic_settings = 0x7f0800c2;

        public static int ic_star = 0x7f0800c3;

        public static int ic_star_filled = 0x7f0800c4;

        public static int ic_stop = 0x7f0800c5;

        public static int ic_sync = 0x7f0800c6;

        public static int ic_tv = 0x7f0800c7;

        public static int tv_banner = 0x7f080124;

        private drawable() {}
    }

    public static final class id {
        public static int apply = 0x7f0a003f;

        public static int art = 0x7f0a0040;

        public static int back = 0x7f0a0042;

        public static int badge = 0x7f0a0043;

        public static int category = 0x7f0a0049;

        public static int chips = 0x7f0a004e;

        public static int chrome = 0x7f0a004f;

        public static int code = 0x7f0a0051;

        public static int copy = 0x7f0a0055;

        public static int count = 0x7f0a0056;

        public static int days = 0x7f0a0059;

        public static int empty = 0x7f0a0060;

        public static int epg = 0x7f0a0063;

        public static int fav = 0x7f0a009a;

        public static int grid = 0x7f0a00a1;

        public static int hq = 0x7f0a00a6;

        public static int hscroll = 0x7f0a00a7;

        public static int initial = 0x7f0a00ad;

        public static int list = 0x7f0a00b3;

        public static int logo = 0x7f0a00b6;

        public static int logoWrap = 0x7f0a00b7;

        public static int meta = 0x7f0a00bb;

        public static int name = 0x7f0a00be;

        public static int names = 0x7f0a00bf;

        public static int newCode = 0x7f0a00c1;

        public static int next = 0x7f0a00c2;

        public static int open = 0x7f0a00cb;

        public static int play = 0x7f0a00cd;

        public static int player = 0x7f0a00ce;

        public static int prev = 0x7f0a00d0;

        public static int progress = 0x7f0a00d1;

        public static int quality = 0x7f0a00d4;

        public static int radio = 0x7f0a00d5;

        public static int refresh = 0x7f0a00d6;

        public static int saveServer = 0x7f0a00da;

        public static int search = 0x7f0a00df;

        public static int server = 0x7f0a00eb;

        public static int sleep = 0x7f0a00f0;

        public static int song = 0x7f0a00f1;

        public static int star = 0x7f0a00f9;

        public static int state = 0x7f0a00fa;

        public static int status = 0x7f0a00fb;

        public static int stop = 0x7f0a00fd;

        public static int sub = 0x7f0a00fe;

        public static int surface = 0x7f0a0101;

        public static int sync = 0x7f0a0103;

        public static int title = 0x7f0a011a;

        public static int webWrap = 0x7f0a012a;

        public static int zap = 0x7f0a012e;

        private id() {}
    }

    public static final class layout {
        public static int activity_epg = 0x7f0d001c;

        public static int activity_main = 0x7f0d001d;

        public static int activity_player = 0x7f0d001e;

        public static int activity_radio = 0x7f0d001f;

        public static int dialog_sync = 0x7f0d0021;

        public static int item_channel = 0x7f0d002e;

        public static int item_radio = 0x7f0d002f;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;

        public static int ic_launcher_round = 0x7f0e0001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f10001c;

        public static int back = 0x7f10001d;

        public static int cancel = 0x7f100025;

        public static int empty = 0x7f100027;

        public static int epg = 0x7f100028;

        public static int epg_close = 0x7f100029;

        public static int epg_empty = 0x7f10002a;

        public static int epg_loading = 0x7f10002b;

        public static int epg_reminder = 0x7f10002c;

        public static int epg_title = 0x7f10002d;

        public static int error_load = 0x7f10002e;

        public static int external_note = 0x7f100074;

        public static int favorite = 0x7f100075;

        public static int live = 0x7f100076;

        public static int loading = 0x7f100077;

        public static int next = 0x7f10007e;

        public static int no_stream = 0x7f10007f;

        public static int offline = 0x7f100080;

        public static int open_site = 0x7f100081;

        public static int prev = 0x7f100082;

        public static int radio = 0x7f100083;

        public static int radio_hq = 0x7f100084;

        public static int radio_play = 0x7f100085;

        public static int radio_search = 0x7f100086;

        public static int radio_sleep = 0x7f100087;

        public static int radio_stop = 0x7f100088;

        public static int radio_title = 0x7f100089;

        public static int refresh = 0x7f10008a;

        public static int save = 0x7f10008b;

        public static int search_hint = 0x7f10008c;

        public static int server = 0x7f10008e;

        public static int server_hint = 0x7f10008f;

        public static int settings = 0x7f100090;

        public static int sync = 0x7f100092;

        public static int sync_apply = 0x7f100093;

        public static int sync_bad = 0x7f100094;

        public static int sync_code = 0x7f100095;

        public static int sync_copy = 0x7f100096;

        public static int sync_lead = 0x7f100097;

        public static int sync_new = 0x7f100098;

        public static int sync_saved = 0x7f100099;

        public static int sync_title = 0x7f10009a;

        public static int tagline = 0x7f10009b;

        private string() {}
    }

    public static final class style {
        public static int Theme_TV2 = 0x7f11012f;

        public static int Theme_TV2_Player = 0x7f110130;

        private style() {}
    }

    public static final class xml {
        public static int automotive_app_desc = 0x7f130000;

        private xml() {}
    }
}
