package com.brasatia.music.ui

import G.n0_2
import I.m_2
import I.q_2
import Q.b_2
import androidx.compose.foundation.layout.c_2

object `ComposableSingletons$LocalMusicScreenKt` {
    internal val lambda_1: Function2<m_2, Int, Any?> = b_2(1183035375, { composer: m_2, changed: Int ->
        if ((changed and 0xb) == 2 && (composer as q_2).G()) {
            (composer as q_2).U()
        } else {
            // Same icon, label, size and colour as the back button on the block screen.
            n0_2.a(f3.a_2.y(), "返回", c_2.j(U.l_2.b, 22f), Palette.textPrimary, composer, 432)
        }
    }, false)

    internal val lambda_2: Function2<m_2, Int, Any?> = b_2(1145121100, { composer: m_2, changed: Int ->
        if ((changed and 0xb) == 2 && (composer as q_2).G()) {
            (composer as q_2).U()
        } else {
            // Labelled as block management, in the secondary colour.
            n0_2.a(t2.a_2.F(), "屏蔽管理", c_2.j(U.l_2.b, 20f), Palette.textSecondary, composer, 432)
        }
    }, false)
}
