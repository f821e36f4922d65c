/*
 * toggleFavorite() acts on whatever song is current at call time; invoke only queues ViewModelTask
 * code 5 on model.main.
 */
package com.brasatia.music.ui

class ToggleFavoriteAction(private val model: MusicViewModel) : () -> Unit {
    companion object {
        fun toggleFavorite(model: MusicViewModel) {
            model.toggleFavorite(model.current)
        }
    }
    override fun invoke() {
        model.main.post(ViewModelTask(model, 5))
    }
}
