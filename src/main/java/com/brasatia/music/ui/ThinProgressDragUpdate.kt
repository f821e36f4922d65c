/*
 * Tracks a thin progress drag by storing each pointer move as a fraction of the bar width in the
 * drag value state, which the drag-end handler later seeks to.
 */
package com.brasatia.music.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope

internal class ThinProgressDragUpdate(
    private val scope: PointerInputScope,
    private val dragValue: MutableFloatState,
) : (PointerInputChange, Float) -> Unit {
    /**
     * Uses the pointer's x position; e.g. x = 150 on a bar 100 wide gives 1.5, clamped to 1.
     */
    override fun invoke(change: PointerInputChange, dragAmount: Float) {
        // Consuming marks this move as handled for other pointer handlers.
        change.consume()
        // Horizontal position as a fraction of the bar width, clamped to 0..1
        setThinProgressDragValue(
            dragValue,
            (change.position.x / scope.size.width).coerceIn(0f, 1f)
        )
    }
}
