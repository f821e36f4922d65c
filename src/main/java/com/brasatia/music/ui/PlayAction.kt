package com.brasatia.music.ui

/**
 * Wraps play as a callback that defers playing to model.main.
 */
class PlayAction(private val model: MusicViewModel) : () -> Unit {
    companion object {
        fun play(model: MusicViewModel) {
            model.player.play()
        }
    }
    override fun invoke() {
        // Playback runs later via model.main, as ViewModelTask code 0.
        model.main.post(ViewModelTask(model, 0))
    }
}
