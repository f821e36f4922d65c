/*
 * Forwards each progress value by posting it to viewModel.main, so prepareProgress is written from
 * that handler rather than from the reporting thread.
 */
package com.brasatia.music.ui

internal class PrepareProgressFunction1(
    private val viewModel: MusicViewModel,
    private val seq: Long,
) : (Float) -> Unit {
    override fun invoke(value: Float) {
        viewModel.main.post { postPrepareProgress(viewModel, value, seq) }
    }

    private fun postPrepareProgress(viewModel: MusicViewModel, value: Float, seq: Long) {
        // seq is checked when the posted block runs, not when it is posted, so progress is dropped
        // if startAlive rejects seq by then.
        if (viewModel.startAlive(seq)) viewModel.prepareProgress = value
    }
}
