/*
 * Graphics-layer block that fades content and shifts it down as the pager offset grows. At offset
 * 0.5, alpha is 0.775 and the shift is 12 dp.
 */
package com.brasatia.music.ui

import androidx.compose.foundation.pager.PagerState
import androidx.compose.ui.graphics.GraphicsLayerScope
import kotlin.math.abs

internal class PagerSlideGraphicsLayerLambda(
    private val pager: PagerState,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(v: GraphicsLayerScope) {
        val off = abs(pager.currentPageOffsetFraction)
        v.alpha = 1f - (off * 0.45f)
        v.translationY = v.density * 24 * off
    }
}
