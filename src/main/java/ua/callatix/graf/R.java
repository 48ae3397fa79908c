package ua.callatix.graf;

public final class R {
    private R() {
    }

    public static final class color {
        public static int icon_bg = 0x7f010000;
        public static int w_bg = 0x7f010001;
        public static int w_cell = 0x7f010002;
        public static int w_off = 0x7f010005;
        public static int w_ink = 0x7f010003;
        public static int w_mute = 0x7f010004;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_bolt = 0x7f020000;
        public static int ic_fg = 0x7f020001;
        public static int ic_stat = 0x7f020002;
        public static int l_bg = 0x7f020003;
        public static int l_cell = 0x7f020004;
        public static int p_lock_bg = 0x7f020005;
        public static int p_lock_line = 0x7f020006;
        public static int p_lock_strip = 0x7f020007;
        public static int p_status = 0x7f020008;
        public static int p_strip = 0x7f020009;
        public static int w_bg = 0x7f02000a;
        public static int w_bg_d = 0x7f02000b;
        public static int w_bg_l = 0x7f02000c;
        public static int w_cell = 0x7f02000d;
        public static int w_cell_d = 0x7f02000e;
        public static int w_cell_l = 0x7f02000f;
        public static int w_chip = 0x7f020010;
        public static int w_sq = 0x7f020011;

        private drawable() {
        }
    }

    public static final class id {
        public static int big = 0x7f030000;
        public static int bolt = 0x7f030001;
        public static int chip = 0x7f030002;
        public static int e1 = 0x7f030003;
        public static int e1d = 0x7f030004;
        public static int e1l = 0x7f030005;
        public static int e1t = 0x7f030006;
        public static int e2 = 0x7f030007;
        public static int e2d = 0x7f030008;
        public static int e2l = 0x7f030009;
        public static int e2t = 0x7f03000a;
        public static int e3 = 0x7f03000b;
        public static int e3d = 0x7f03000c;
        public static int e3l = 0x7f03000d;
        public static int e3t = 0x7f03000e;
        public static int next = 0x7f03000f;
        public static int none = 0x7f030010;
        public static int root = 0x7f030011;
        public static int state = 0x7f030012;

        private id() {
        }
    }

    public static final class layout {
        public static int lock_line = 0x7f040000;
        public static int lock_strip = 0x7f040001;
        public static int lock_strip_s = 0x7f040002;
        public static int p_lock_line = 0x7f040003;
        public static int p_lock_strip = 0x7f040004;
        public static int p_status = 0x7f040005;
        public static int p_strip = 0x7f040006;
        public static int widget_status = 0x7f040007;
        public static int widget_strip = 0x7f040008;
        public static int widget_strip_s = 0x7f040009;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f050000;

        private mipmap() {
        }
    }

    public static final class string {
        public static int l_line = 0x7f060000;
        public static int l_line_desc = 0x7f060001;
        public static int l_strip = 0x7f060002;
        public static int l_strip_desc = 0x7f060003;
        public static int w_status = 0x7f060004;
        public static int w_status_desc = 0x7f060005;
        public static int w_strip = 0x7f060006;
        public static int w_strip_desc = 0x7f060007;

        private string() {
        }
    }

    public static final class xml {
        public static int lock_line = 0x7f070000;
        public static int lock_strip = 0x7f070001;
        public static int widget_status = 0x7f070002;
        public static int widget_strip = 0x7f070003;

        private xml() {
        }
    }
}
