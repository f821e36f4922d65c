/*
 * Sets a fixed preparing status text while startAlive accepts seq, writing directly without
 * posting to main.
 */
package com.brasatia.music.ui

internal class PrepareStatusAction(
    private val viewModel: MusicViewModel,
    private val seq: Long,
) : () -> Unit {
    override fun invoke() {
        if (viewModel.startAlive(seq)) viewModel.prepareStatus = "准备播放…"
    }
}
