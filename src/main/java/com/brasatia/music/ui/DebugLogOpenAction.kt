package com.brasatia.music.ui

import I.a0_2

private class DebugLogOpenAction(
    private val vm: MusicViewModel,
    private val debugVersion: a0_2
) : () -> Unit {

    override fun invoke() {
        // The version is bumped before navigating, so the log screen sees the new value.
        writeDebugVersion(debugVersion, readDebugVersion(debugVersion) + 1)
        vm.go(Screen.DEBUG_LOG)
    }
}
