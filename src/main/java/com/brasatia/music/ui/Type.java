package com.brasatia.music.ui;

import androidx.compose.ui.unit.TextUnitKt;

/**
 * Text sizes computed once by TextUnitKt.getSp at class load; title at 26 is largest, meta at 12 smallest.
 */
public final class Type {

    public static final Type INSTANCE = new Type();
    private static final long title = TextUnitKt.getSp(26);
    private static final long songTitle = TextUnitKt.getSp(15);
    private static final long meta = TextUnitKt.getSp(12);
    private static final long lyric = TextUnitKt.getSp(17);

    private Type() {}

    public final long getLyric() {
        return lyric;
    }

    public final long getMeta() {
        return meta;
    }

    public final long getSongTitle() {
        return songTitle;
    }

    public final long getTitle() {
        return title;
    }
}
