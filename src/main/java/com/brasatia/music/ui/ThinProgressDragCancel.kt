/*
 * Ends a thin progress drag without seeking, only clearing the shared dragging flag.
 */
package com.brasatia.music.ui

import androidx.compose.runtime.MutableState

internal class ThinProgressDragCancel(
    private val dragging: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setThinProgressDragging(dragging, false)
    }
}
