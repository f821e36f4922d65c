package com.brasatia.music.playback;

import s1.o_2;

/**
 * Process-wide slot for the player; getPlayer returns null until setPlayer runs.
 */
public final class PlayerHolder {
    public static final PlayerHolder INSTANCE = new PlayerHolder();
    private static o_2 player;
    public static final int $stable = 8;

    private PlayerHolder() {}

    public final o_2 getPlayer() {
        return player;
    }

    public final void setPlayer(o_2 player) {
        PlayerHolder.player = player;
    }
}
