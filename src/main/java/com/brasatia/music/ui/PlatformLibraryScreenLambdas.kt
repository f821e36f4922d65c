package com.brasatia.music.ui

import G.a
import U.l_2
import androidx.compose.foundation.layout.c_2
import androidx.compose.runtime.Composable

private object PlatformLibraryScreenLambdas {
    /**
     * This matches the login screen's back lambda in icon, label, size 22 and color.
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
