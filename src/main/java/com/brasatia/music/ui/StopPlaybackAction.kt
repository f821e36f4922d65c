/*
 * stopPlayback pauses the player, resets NowPlaying, then stops PlaybackService with the
 * application context; invoke only queues ViewModelTask code 6 on model.main instead.
 */
package com.brasatia.music.ui

import android.app.Application
import com.brasatia.music.playback.NowPlaying
import com.brasatia.music.playback.PlaybackService

class StopPlaybackAction(private val model: MusicViewModel) : () -> Unit {
    companion object {
        fun stopPlayback(model: MusicViewModel) {
            model.player.pause()
            NowPlaying.reset()
            PlaybackService.stop(model.getApplication<Application>())
        }
    }
    override fun invoke() {
        model.main.post(ViewModelTask(model, 6))
    }
}
