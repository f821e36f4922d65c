package com.brasatia.music.ui

import I.Z_2
import I.c0_2

internal class ThinProgressDragEnd(
    private val dragValue: Z_2,
    private val vm: MusicViewModel,
    private val dragging: c0_2,
) : () -> Unit {
    /**
     * Commits the dragged fraction as a seek, then clears the dragging flag.
     */
    override fun invoke() {
        seekToFraction(vm, thinProgressDragValue(dragValue))
        setThinProgressDragging(dragging, false)
    }
}
