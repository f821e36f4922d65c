/*
 * Sets the preparing status text only while startAlive holds for its sequence number.
 */
package com.brasatia.music.ui

private class StartPreparing4(private val viewModel: MusicViewModel, private val seq: Long) : () -> Unit {
    override fun invoke() {
        if (startAlive(seq, viewModel)) viewModel.prepareStatus = "准备播放…"
    }
}
