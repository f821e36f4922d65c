/*
 * invoke only queues ViewModelTask code 2 on model.main, while toggle() calls the model directly.
 */
package com.brasatia.music.ui

class ToggleAction(private val model: MusicViewModel) : () -> Unit {
    companion object {
        fun toggle(model: MusicViewModel) {
            model.toggle()
        }
    }
    override fun invoke() {
        model.main.post(ViewModelTask(model, 2))
    }
}
