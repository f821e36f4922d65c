package com.brasatia.music.ui

import G.a
import U.l_2
import androidx.compose.foundation.layout.c_2
import androidx.compose.runtime.Composable

private object LoginScreenLambdas {
    /**
     * The back label uses size 22 and textPrimary, the same as the back lambdas on both platform
     * screens.
     */
    internal val lambda1: @Composable (() -> Unit) = {
        a(
            f3.a_2.y(),
            "返回",
            c_2.j(l_2.b, 22),
            Palette.textPrimary,
        )
    }
}
