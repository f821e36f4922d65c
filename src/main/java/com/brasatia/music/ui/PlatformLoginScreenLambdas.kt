package com.brasatia.music.ui

import G.a
import G.b
import U.l_2
import androidx.compose.foundation.layout.c_2
import androidx.compose.runtime.Composable
import u.Z_2

/**
 * lambda2 has a Z_2 receiver, so it only fits a slot that provides that scope.
 */
private object PlatformLoginScreenLambdas {
    internal val lambda1: @Composable (() -> Unit) = {
        a(
            f3.a_2.y(),
            "返回",
            c_2.j(l_2.b, 22),
            Palette.textPrimary,
        )
    }

    // Button content
    internal val lambda2: @Composable (Z_2.() -> Unit) = {
        b("手动导入 CK")
    }
}
