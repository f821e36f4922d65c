/*
 * Callback that shows the settings sheet by writing true to its visibility flag.
 */
package com.brasatia.music.ui

import androidx.compose.runtime.MutableState

internal class SettingsSheetOpenLambda(
    private val settingsSheetDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setSettingsSheetVisible(settingsSheetDelegate, true)
    }
}
