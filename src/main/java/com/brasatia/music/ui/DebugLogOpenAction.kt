/*
 * Increments the debugVersion counter, then navigates to the debug log screen, so the counter
 * changes on every open.
 */
package com.brasatia.music.ui

import androidx.compose.runtime.MutableIntState

internal class DebugLogOpenAction(
    private val vm: MusicViewModel,
    private val debugVersion: MutableIntState
) : () -> Unit {

    override fun invoke() {
        writeDebugVersion(debugVersion, readDebugVersion(debugVersion) + 1)
        vm.go(Screen.DEBUG_LOG)
    }
}
