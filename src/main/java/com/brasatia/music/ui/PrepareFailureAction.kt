/*
 * Marks a preparation attempt as failed: unless startAlive rejects seq, it clears preparing and
 * stores the exception's message as error.
 */
package com.brasatia.music.ui

internal class PrepareFailureAction(
    private val viewModel: MusicViewModel,
    private val e: Exception,
    private val seq: Long,
) : () -> Unit {
    override fun invoke() {
        if (!viewModel.startAlive(seq)) return
        viewModel.preparing = false
        // A null exception message falls back to a fixed text.
        viewModel.error = e.message ?: "播放失败"
    }
}
