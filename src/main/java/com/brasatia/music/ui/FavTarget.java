package com.brasatia.music.ui;

public enum FavTarget {
    BRASATIA,
    PLATFORM;

    public static X2.a_2 getEntries() {
        return $ENTRIES;
    }

    /**
     * Built once at class load from values(), so it keeps declaration order.
     */
    private static final X2.a_2 $ENTRIES = t2.a_2.y(values());
}
