/*
 * Switches the panel index to 2, or back to 0 if it is already 2, and clears any status message.
 */
package com.brasatia.music.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private class TogglePanelTwoAction(
    private val panelDelegate: MutableIntState,
    private val msgDelegate: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        panelDelegate.intValue = if (panelDelegate.intValue == 2) 0 else 2
        msgDelegate.value = null
    }
}
