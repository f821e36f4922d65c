package com.brasatia.music.ui

import G.p2_2
import I.m_2
import I.q_2
import Q.b_2
import h0.c_2

object `ComposableSingletons$KgImportSheetKt` {
    internal val lambda_1: Function2<m_2, Int, Any?> = b_2(-1147309275, { composer: m_2, changed: Int ->
        // Skip when the inputs are unchanged and the composer allows skipping.
        if ((changed and 0xb) == 2 && (composer as q_2).G()) {
            (composer as q_2).U()
        } else {
            // Shows a fixed example playlist link in the muted colour. The lambda captures
            // nothing, so one shared instance serves every call.
            p2_2.b(
                "https://m.kugou.com/plist/list/1234567.html", null, Palette.textMuted, c_2.x(12),
                null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 3078, 0, 131058
            )
        }
    }, false)
}
