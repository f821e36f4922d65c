/*
 * Callback that opens the queue sheet by writing true to its shared visibility flag.
 */
package com.brasatia.music.ui

import androidx.compose.runtime.MutableState

internal class QueueSheetOpenLambda(
    private val queueSheetDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setQueueSheetVisible(queueSheetDelegate, true)
    }
}
