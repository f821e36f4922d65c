/*
 * Applies the lyric mode fixed at construction through the view model when invoked.
 */
package com.brasatia.music.ui

import com.brasatia.music.data.LyricMode

internal class SetLyricModeAction(
    private val vm: MusicViewModel,
    private val mode: LyricMode,
) {
    operator fun invoke() {
        vm.setLyricMode(mode)
    }
}
