/*
 * Switches the panel index to 1, or back to 0 if it is already 1, and clears any status message.
 */
package com.brasatia.music.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private class TogglePanelOneAction(
    private val panelDelegate: MutableIntState,
    private val msgDelegate: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        panelDelegate.intValue = if (panelDelegate.intValue == 1) 0 else 1
        msgDelegate.value = null
    }
}
