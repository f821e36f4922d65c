/*
 * Holds one process-wide ExoPlayer in a static field, written by setPlayer and read by getPlayer;
 * it is null until set.
 */
package com.brasatia.music.playback;

import androidx.media3.exoplayer.ExoPlayer;

public final class PlayerHolder {
    public static final PlayerHolder INSTANCE = new PlayerHolder();
    public static ExoPlayer player;

    private PlayerHolder() {}

    public static ExoPlayer getPlayer() {
        return player;
    }

    public static void setPlayer(ExoPlayer player) {
        PlayerHolder.player = player;
    }
}
