/*
 * Empties the global DebugLog, then writes the debugVersion counter back as its read value plus
 * one. It then shows a toast through the view model.
 */
package com.brasatia.music.ui

import androidx.compose.runtime.MutableIntState
import com.brasatia.music.data.DebugLog

internal class DebugLogClearAction(
    private val vm: MusicViewModel,
    private val debugVersion: MutableIntState
) : () -> Unit {

    override fun invoke() {
        DebugLog.clear()
        writeDebugVersion(debugVersion, readDebugVersion(debugVersion) + 1)
        vm.toast = "已清空调试日志"
    }
}
