/*
 * Value-and-velocity callback that stores each value as the lyric screen drag offset and ignores
 * velocity.
 */
package com.brasatia.music.ui

import androidx.compose.runtime.MutableFloatState

internal class SettleDragYLambda(
    private val dragYDelegate: MutableFloatState,
) : (Float, Float) -> Unit {
    override fun invoke(value: Float, velocity: Float) {
        setLyricScreenDragY(dragYDelegate, value)
    }
}
