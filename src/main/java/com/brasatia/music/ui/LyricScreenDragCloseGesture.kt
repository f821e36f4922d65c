/*
 * Pointer handler that lets a downward drag pull the lyric screen down, then either closes it or
 * springs it back. It tracks the first pointer, writing the drag offset into shared state while
 * dragging. On release, settleLyricScreen animates toward the screen height and then calls
 * onClose, or animates back to zero.
 */
package com.brasatia.music.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope

internal class LyricScreenDragCloseGesture(
    private val onClose: () -> Unit,
    private val dragYDelegate: MutableFloatState,
    private val screenHDelegate: MutableFloatState,
    private val scope: CoroutineScope,
) {

    suspend fun AwaitPointerEventScope.invoke() {
        val down = awaitFirstDown(requireUnconsumed = false)
        val startY = down.position.y
        val startX = down.position.x

        // Only a drag that starts near the top edge can pull the screen down.
        if (startY > 120.dp.toPx()) return

        var dragging = false
        while (true) {
            val event = awaitPointerEvent()
            val change = event.changes.firstOrNull { it.id == down.id }
            if (change == null || !change.pressed) break
            val dy = change.position.y - startY
            val dx = change.position.x - startX
            // Dragging starts only once the pointer has moved more than 10 dp down and that motion
            // exceeds 1.2 times the sideways motion. Until then, events stay unconsumed.
            if (!dragging && dy > 10.dp.toPx() && dy > abs(dx) * 1.2f) {
                dragging = true
            }
            if (dragging) {
                change.consume()
                setLyricScreenDragY(dragYDelegate, dy.coerceAtLeast(0f))
            }
        }
        if (!dragging) return
        // Closing needs a drag beyond 16% of the height, e.g. more than 128 px on an 800 px
        // screen.
        if (lyricScreenDragY(dragYDelegate) > lyricScreenHeight(screenHDelegate) * 0.16f) {
            settleLyricScreen(scope, dragYDelegate, lyricScreenDragY(dragYDelegate),
                lyricScreenHeight(screenHDelegate), 220, onClose)
        } else {
            settleLyricScreen(scope, dragYDelegate, lyricScreenDragY(dragYDelegate), 0f, 220)
        }
    }
}
