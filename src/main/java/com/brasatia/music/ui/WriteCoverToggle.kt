/*
 * Passes the toggle's new Boolean straight to the write-cover preference update.
 */
package com.brasatia.music.ui

internal class WriteCoverToggle(private val vm: MusicViewModel) {
    operator fun invoke(value: Boolean) {
        vm.prefs.updateWriteCover(value)
    }
}
