/*
 * Callback that hides the settings sheet by writing false to its visibility flag.
 */
package com.brasatia.music.ui

import androidx.compose.runtime.MutableState

internal class SettingsSheetCloseLambda(
    private val settingsSheetDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setSettingsSheetVisible(settingsSheetDelegate, false)
    }
}
