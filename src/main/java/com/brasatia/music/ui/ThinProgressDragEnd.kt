/*
 * Finishes a thin progress drag by seeking the view model to the last dragged fraction, then
 * clearing the shared dragging flag.
 */
package com.brasatia.music.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

internal class ThinProgressDragEnd(
    private val dragValue: MutableFloatState,
    private val vm: MusicViewModel,
    private val dragging: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        seekToFraction(vm, thinProgressDragValue(dragValue))
        setThinProgressDragging(dragging, false)
    }
}
