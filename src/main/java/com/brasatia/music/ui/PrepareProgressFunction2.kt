/*
 * Posts each reported progress value to viewModel.main, where it is stored in prepareProgress only
 * if this attempt is still live.
 */
package com.brasatia.music.ui

internal class PrepareProgressFunction2(
    private val viewModel: MusicViewModel,
    private val seq: Long,
) : (Float) -> Unit {
    override fun invoke(value: Float) {
        viewModel.main.post { postPrepareProgress(viewModel, value, seq) }
    }

    private fun postPrepareProgress(viewModel: MusicViewModel, value: Float, seq: Long) {
        // The startAlive check runs inside the posted block, so a value queued before a newer
        // attempt began is discarded.
        if (viewModel.startAlive(seq)) viewModel.prepareProgress = value
    }
}
