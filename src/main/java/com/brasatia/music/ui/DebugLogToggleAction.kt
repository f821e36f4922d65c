/*
 * Boolean callback that saves the debug log switch through the view model's prefs.
 */
package com.brasatia.music.ui

internal class DebugLogToggleAction(
    private val vm: MusicViewModel
) : (Boolean) -> Unit {

    override fun invoke(enabled: Boolean) {
        vm.prefs.updateDebugLog(enabled)
    }
}
