/*
 * Callback that shows the queue sheet by setting its shared visibility flag to true.
 */
package com.brasatia.music.ui

import androidx.compose.runtime.MutableState

internal class QueueSheetOpenFromSettingsLambda(
    private val queueSheetDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setQueueSheetVisible(queueSheetDelegate, true)
    }
}
