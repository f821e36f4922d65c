package com.brasatia.music.ui

import G.n0_2
import I.m_2
import I.q_2
import Q.b_2
import a0.Q_2
import a0.s_2
import androidx.compose.foundation.layout.c_2
import e0.z

object `ComposableSingletons$HomeScreenKt` {
    internal val lambda_1: Function2<m_2, Int, Any?> = b_2(-2070037468, { composer: m_2, changed: Int ->
        // Skip when the inputs are unchanged and the composer allows skipping.
        if ((changed and 0xb) == 2 && (composer as q_2).G()) {
            (composer as q_2).U()
        } else {
            // Rounded settings icon, built once and then kept in the shared cache.
            var settingsIcon: e0.e_2? = D3.m_2.e_3
            // Null only until the first run that reaches here stores its result below, so later
            // recompositions skip the whole path build.
            if (settingsIcon == null) {
                val iconBuilder = e0.d_2("Rounded.Settings")
                val defaultFillType = z.a
                val color = Q_2(s_2.b)
                val pathBuilder = A1.e_2(2)
                // Outer outline: it starts at (19.5, 12.0), and its last segment before the first
                // close ends at exactly that point.
                pathBuilder.q(19.5f, 12.0f)
                pathBuilder.k(0.0f, -0.23f, -0.01f, -0.45f, -0.03f, -0.68f)
                pathBuilder.p(1.86f, -1.41f)
                pathBuilder.k(0.4f, -0.3f, 0.51f, -0.86f, 0.26f, -1.3f)
                pathBuilder.p(-1.87f, -3.23f)
                pathBuilder.k(-0.25f, -0.44f, -0.79f, -0.62f, -1.25f, -0.42f)
                pathBuilder.p(-2.15f, 0.91f)
                pathBuilder.k(-0.37f, -0.26f, -0.76f, -0.49f, -1.17f, -0.68f)
                pathBuilder.p(-0.29f, -2.31f)
                pathBuilder.j(14.8f, 2.38f, 14.37f, 2.0f, 13.87f, 2.0f)
                pathBuilder.n(-3.73f)
                pathBuilder.j(9.63f, 2.0f, 9.2f, 2.38f, 9.14f, 2.88f)
                pathBuilder.o(8.85f, 5.19f)
                pathBuilder.k(-0.41f, 0.19f, -0.8f, 0.42f, -1.17f, 0.68f)
                pathBuilder.o(5.53f, 4.96f)
                pathBuilder.k(-0.46f, -0.2f, -1.0f, -0.02f, -1.25f, 0.42f)
                pathBuilder.o(2.41f, 8.62f)
                pathBuilder.k(-0.25f, 0.44f, -0.14f, 0.99f, 0.26f, 1.3f)
                pathBuilder.p(1.86f, 1.41f)
                pathBuilder.j(4.51f, 11.55f, 4.5f, 11.77f, 4.5f, 12.0f)
                pathBuilder.s(0.01f, 0.45f, 0.03f, 0.68f)
                pathBuilder.p(-1.86f, 1.41f)
                pathBuilder.k(-0.4f, 0.3f, -0.51f, 0.86f, -0.26f, 1.3f)
                pathBuilder.p(1.87f, 3.23f)
                pathBuilder.k(0.25f, 0.44f, 0.79f, 0.62f, 1.25f, 0.42f)
                pathBuilder.p(2.15f, -0.91f)
                pathBuilder.k(0.37f, 0.26f, 0.76f, 0.49f, 1.17f, 0.68f)
                pathBuilder.p(0.29f, 2.31f)
                pathBuilder.j(9.2f, 21.62f, 9.63f, 22.0f, 10.13f, 22.0f)
                pathBuilder.n(3.73f)
                pathBuilder.k(0.5f, 0.0f, 0.93f, -0.38f, 0.99f, -0.88f)
                pathBuilder.p(0.29f, -2.31f)
                pathBuilder.k(0.41f, -0.19f, 0.8f, -0.42f, 1.17f, -0.68f)
                pathBuilder.p(2.15f, 0.91f)
                pathBuilder.k(0.46f, 0.2f, 1.0f, 0.02f, 1.25f, -0.42f)
                pathBuilder.p(1.87f, -3.23f)
                pathBuilder.k(0.25f, -0.44f, 0.14f, -0.99f, -0.26f, -1.3f)
                pathBuilder.p(-1.86f, -1.41f)
                pathBuilder.j(19.49f, 12.45f, 19.5f, 12.23f, 19.5f, 12.0f)
                pathBuilder.i()
                // Second closed outline, a ring of radius 3.5 around (12.04, 12.0). It passes
                // (8.54, 12), (12.04, 8.5) and (15.54, 12), then ends at its start.
                pathBuilder.q(12.04f, 15.5f)
                pathBuilder.k(-1.93f, 0.0f, -3.5f, -1.57f, -3.5f, -3.5f)
                pathBuilder.s(1.57f, -3.5f, 3.5f, -3.5f)
                pathBuilder.s(3.5f, 1.57f, 3.5f, 3.5f)
                pathBuilder.r(13.97f, 15.5f, 12.04f, 15.5f)
                pathBuilder.i()
                e0.d_2.a(iconBuilder, pathBuilder.o, color)
                settingsIcon = iconBuilder.b()
                D3.m_2.e_3 = settingsIcon
            }
            // Always gets a non-null icon here, either the cached one or the one just built.
            n0_2.a(settingsIcon, "设置", c_2.j(U.l_2.b, 22f), Palette.textSecondary, composer, 432)
        }
    }, false)
}
