package com.brasatia.music.ui;

import h0.c_2;

/**
 * Text sizes computed once by c_2.x at class load; title at 26 is largest, meta at 12 smallest.
 */
public final class Type {

    public static final Type INSTANCE = new Type();
    private static final long title = c_2.x(26);
    private static final long songTitle = c_2.x(15);
    private static final long meta = c_2.x(12);
    private static final long lyric = c_2.x(17);
    public static final int $stable = 0;

    private Type() {}

    public final long getLyric_XSAIIZE() {
        return lyric;
    }

    public final long getMeta_XSAIIZE() {
        return meta;
    }

    public final long getSongTitle_XSAIIZE() {
        return songTitle;
    }

    public final long getTitle_XSAIIZE() {
        return title;
    }
}
