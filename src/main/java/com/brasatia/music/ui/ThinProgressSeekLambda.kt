/*
 * Callback that seeks to the touched point, passing x divided by the bar width without clamping.
 * For example, 300 px on a 600 px bar gives 0.5.
 */
package com.brasatia.music.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal class ThinProgressSeekLambda(
    private val pointerInputScope: PointerInputScope,
    private val vm: MusicViewModel,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        thinProgressSeekToFraction(vm, offset.x / pointerInputScope.size.width)
    }
}
