/*
 * invoke only queues ViewModelTask code 1 on model.main, while pause() calls the player directly.
 */
package com.brasatia.music.ui

class PauseAction(private val model: MusicViewModel) : () -> Unit {
    companion object {
        fun pause(model: MusicViewModel) {
            model.player.pause()
        }
    }
    override fun invoke() {
        model.main.post(ViewModelTask(model, 1))
    }
}
