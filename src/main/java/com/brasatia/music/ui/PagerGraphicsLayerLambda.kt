/*
 * Graphics-layer block that shrinks and fades content as the pager moves off a page. At offset
 * 0.5, scale is 0.95 and alpha is 0.85.
 */
package com.brasatia.music.ui

import androidx.compose.foundation.pager.PagerState
import androidx.compose.ui.graphics.GraphicsLayerScope
import kotlin.math.abs

internal class PagerGraphicsLayerLambda(
    private val pager: PagerState,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(v: GraphicsLayerScope) {
        val off = abs(pager.currentPageOffsetFraction)
        val s = 1f - (off * 0.10f)
        v.scaleX = s
        v.scaleY = s
        v.alpha = 1f - (off * 0.30f)
    }
}
