/*
 * Frame callback that copies each frame's time, in nanoseconds, into a shared long state.
 */
package com.brasatia.music.ui

import androidx.compose.runtime.MutableLongState

internal class CurrentLineFrameTickLambda(
    private val frameTick: MutableLongState,
) : (Long) -> Unit {
    override fun invoke(frameTimeNanos: Long) {
        frameTick.longValue = frameTimeNanos
    }
}
