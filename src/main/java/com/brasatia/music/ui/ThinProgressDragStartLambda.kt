/*
 * Drag-start callback for the thin progress bar. It sets the dragging flag and stores the touch x
 * as a fraction of the bar width, clamped to 0–1. For example, 150 px on a 600 px bar gives 0.25.
 */
package com.brasatia.music.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal class ThinProgressDragStartLambda(
    private val pointerInputScope: PointerInputScope,
    private val draggingDelegate: MutableState<Boolean>,
    private val dragValueDelegate: MutableFloatState,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        setThinProgressDragging(draggingDelegate, true)
        setThinProgressDragValue(dragValueDelegate, (offset.x / pointerInputScope.size.width).coerceIn(0f, 1f))
    }
}
