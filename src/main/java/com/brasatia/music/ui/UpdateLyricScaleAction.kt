/*
 * Writes the scale value fixed at construction to the lyric scale preference.
 */
package com.brasatia.music.ui

internal class UpdateLyricScaleAction(
    private val vm: MusicViewModel,
    private val v: Float,
) {
    operator fun invoke() {
        vm.prefs.updateLyricScale(v)
    }
}
