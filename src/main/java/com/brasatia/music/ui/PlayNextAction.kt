/*
 * invoke only queues ViewModelTask code 3 on model.main, while playNext() calls the model
 * directly.
 */
package com.brasatia.music.ui

class PlayNextAction(private val model: MusicViewModel) : () -> Unit {
    companion object {
        fun playNext(model: MusicViewModel) {
            model.playNext()
        }
    }
    override fun invoke() {
        model.main.post(ViewModelTask(model, 3))
    }
}
