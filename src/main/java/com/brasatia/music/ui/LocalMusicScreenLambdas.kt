package com.brasatia.music.ui

import G.a
import U.l_2
import androidx.compose.foundation.layout.c_2
import androidx.compose.runtime.Composable

private object LocalMusicScreenLambdas {
    /**
     * Both this and lambda2 draw nothing, so a caller can fill a required content slot with no
     * visible content.
     */
    internal val lambda1: @Composable (() -> Unit) = {
    }

    internal val lambda2: @Composable (() -> Unit) = {
    }

    internal val lambda3: @Composable (() -> Unit) = {
        a(
            R2.l_2.y(),
            "刷新",
            c_2.j(l_2.b, 20),
            Palette.textSecondary,
        )
    }
}
