/*
 * invoke only queues ViewModelTask code 4 on model.main, while playPrev() calls the model
 * directly.
 */
package com.brasatia.music.ui

class PlayPrevAction(private val model: MusicViewModel) : () -> Unit {
    companion object {
        fun playPrev(model: MusicViewModel) {
            model.playPrev()
        }
    }
    override fun invoke() {
        model.main.post(ViewModelTask(model, 4))
    }
}
