package com.brasatia.music.ui

import I.Z_2
import Z.c_2
import a.a_2
import j0.I_2
import j0.t_2
import j0.w_2

internal class ThinProgressDragUpdate(
    private val scope: w_2,
    private val dragValue: Z_2,
) : (t_2, Float) -> Unit {
    /**
     * Example: a horizontal position of 150 on a bar 300 wide gives 0.5.
     */
    override fun invoke(change: t_2, dragAmount: Float) {
        change.a()
        // Horizontal position divided by the width held in the upper 32 bits of the packed size
        setThinProgressDragValue(
            dragValue,
            a_2.q(c_2.d(change.c) / ((scope as I_2).H shr 32).toInt(), 0.0f, 1.0f)
        )
    }
}
