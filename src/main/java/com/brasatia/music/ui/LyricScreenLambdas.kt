package com.brasatia.music.ui

import G.a
import U.l_2
import androidx.compose.foundation.layout.c_2
import androidx.compose.runtime.Composable

/**
 * lambda6–9 repeat lambda1, 2, 4 and 5. Only two sizes differ: back is 30 instead of 28, and
 * playlist is 21 instead of 20.
 */
private object LyricScreenLambdas {
    internal val lambda1: @Composable (() -> Unit) = {
        a(
            h0.c_2.t(),
            "返回",
            c_2.j(l_2.b, 28),
            Palette.textPrimary,
        )
    }

    internal val lambda2: @Composable (() -> Unit) = {
        a(
            a.a_2.J(),
            "播放列表",
            c_2.j(l_2.b, 20),
            Palette.textSecondary,
        )
    }

    /**
     * This one has no counterpart in lambda6–9.
     */
    internal val lambda3: @Composable (() -> Unit) = {
        a(
            D3.d_2.y(),
            "播放设置",
            c_2.j(l_2.b, 20),
            Palette.textSecondary,
        )
    }

    internal val lambda4: @Composable (() -> Unit) = {
        a(
            f3.a_2.C(),
            "上一首",
            c_2.j(l_2.b, 30),
            Palette.textSecondary,
        )
    }

    /**
     * This is identical to lambda9, as lambda4 is to lambda8. Edit each pair together so both sets
     * of controls keep matching.
     */
    internal val lambda5: @Composable (() -> Unit) = {
        a(
            R2.l_2.z(),
            "下一首",
            c_2.j(l_2.b, 30),
            Palette.textSecondary,
        )
    }

    internal val lambda6: @Composable (() -> Unit) = {
        a(
            h0.c_2.t(),
            "返回",
            c_2.j(l_2.b, 30),
            Palette.textPrimary,
        )
    }

    internal val lambda7: @Composable (() -> Unit) = {
        a(
            a.a_2.J(),
            "播放列表",
            c_2.j(l_2.b, 21),
            Palette.textSecondary,
        )
    }

    internal val lambda8: @Composable (() -> Unit) = {
        a(
            f3.a_2.C(),
            "上一首",
            c_2.j(l_2.b, 30),
            Palette.textSecondary,
        )
    }

    internal val lambda9: @Composable (() -> Unit) = {
        a(
            R2.l_2.z(),
            "下一首",
            c_2.j(l_2.b, 30),
            Palette.textSecondary,
        )
    }
}
