/*
 * Pointer handler for press-and-drag seeking on the playback bar. It maps the pointer's x to a 0–1
 * fraction of the bar width and stores it in shared state while the dragging flag is set. On
 * release, or when no change arrives, it seeks to that fraction of the duration.
 */
package com.brasatia.music.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.changedToUp

internal class PlaybackBarSeekGesture(
    private val vm: MusicViewModel,
    private val draggingDelegate: MutableState<Boolean>,
    private val dragValueDelegate: MutableFloatState,
) {

    suspend fun AwaitPointerEventScope.invoke() {
        val down = awaitFirstDown(requireUnconsumed = false)
        // Without a positive duration, the press is left unconsumed and no state changes.
        if (vm.duration <= 0L) return
        setPlaybackBarDragging(draggingDelegate, true)
        setPlaybackBarDragValue(dragValueDelegate,
            (down.position.x / size.width).coerceIn(0f, 1f))
        down.consume()

        while (true) {
            val event = awaitPointerEvent()
            val pointer = event.changes.firstOrNull() ?: break
            setPlaybackBarDragValue(dragValueDelegate,
                (pointer.position.x / size.width).coerceIn(0f, 1f))
            val released = pointer.changedToUp()
            pointer.consume()
            if (released) break
        }

        // For example, fraction 0.25 of a 200000 duration seeks to 50000.
        vm.seekTo((playbackBarDragValue(dragValueDelegate) * vm.duration).toLong())
        setPlaybackBarDragging(draggingDelegate, false)
    }
}
