package com.brasatia.music.ui

import I.a0_2
import com.brasatia.music.data.DebugLog

private class DebugLogClearAction(
    private val vm: MusicViewModel,
    private val debugVersion: a0_2
) : () -> Unit {

    override fun invoke() {
        DebugLog.clear()
        // Bump after clearing, so anything keyed on the version sees the empty log.
        writeDebugVersion(debugVersion, readDebugVersion(debugVersion) + 1)
        vm.toast = "已清空调试日志"
    }
}
