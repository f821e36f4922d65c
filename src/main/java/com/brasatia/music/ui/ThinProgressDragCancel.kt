package com.brasatia.music.ui

import I.c0_2

internal class ThinProgressDragCancel(
    private val dragging: c0_2,
) : () -> Unit {
    /**
     * Clears dragging without seeking, leaving the playback position untouched.
     */
    override fun invoke() {
        setThinProgressDragging(dragging, false)
    }
}
