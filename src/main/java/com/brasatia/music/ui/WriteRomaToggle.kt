/*
 * Passes the toggle's new Boolean straight to the write-roma preference update.
 */
package com.brasatia.music.ui

internal class WriteRomaToggle(private val vm: MusicViewModel) {
    operator fun invoke(value: Boolean) {
        vm.prefs.updateWriteRoma(value)
    }
}
