package com.brasatia.music;

public final class R {

    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher = 0x7f040007;
        public static int ic_stat_fav = 0x7f040008;
        public static int ic_stat_fav_on = 0x7f040009;
        public static int ic_stat_music = 0x7f04000a;
        public static int ic_stat_next = 0x7f04000b;
        public static int ic_stat_pause = 0x7f04000c;
        public static int ic_stat_play = 0x7f04000d;
        public static int ic_stat_prev = 0x7f04000e;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f080001;
        public static int perm_favorite_desc = 0x7f08005d;
        public static int perm_favorite_label = 0x7f08005e;
    }

    public static final class style {
        private style() {}

        public static int Theme_BrasatiaMusic = 0x7f09000d;
    }
}
