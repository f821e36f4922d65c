/*
 * Wraps the app's player for the media session and passes every call through, except the four
 * next/previous seeks. Those go to the NowPlaying callbacks and never reach the wrapped player.
 */
package com.brasatia.music.playback

import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.Player

/**
 * 交给媒体会话的播放器：包住应用的 ExoPlayer，上一首/下一首转给 [NowPlaying]（队列在 ViewModel 里）。
 */
class RoutingPlayer(player: Player) : ForwardingPlayer(player) {
    /**
     * Both command checks add these four, so they count as available whatever the wrapped player
     * reports.
     */
    private val routed = intArrayOf(
        COMMAND_SEEK_TO_NEXT, COMMAND_SEEK_TO_NEXT_MEDIA_ITEM,
        COMMAND_SEEK_TO_PREVIOUS, COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM,
    )

    override fun getAvailableCommands(): Player.Commands =
        super.getAvailableCommands().buildUpon().addAll(*routed).build()

    override fun isCommandAvailable(command: Int): Boolean = command in routed || super.isCommandAvailable(command)

    override fun seekToNext() { NowPlaying.onNext?.invoke() }

    override fun seekToNextMediaItem() { NowPlaying.onNext?.invoke() }

    override fun seekToPrevious() { NowPlaying.onPrev?.invoke() }

    override fun seekToPreviousMediaItem() { NowPlaying.onPrev?.invoke() }
}
