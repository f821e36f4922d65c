package com.brasatia.music.ui

import G.n0_2
import G.p2_2
import I.m_2
import I.q_2
import Q.b_2
import androidx.compose.foundation.layout.c_2
import u.c0_2
import u.u_2

object `ComposableSingletons$LocalBlockScreenKt` {
    internal val lambda_1: Function2<m_2, Int, Any?> = b_2(-609901180, { composer: m_2, changed: Int ->
        if ((changed and 0xb) == 2 && (composer as q_2).G()) {
            (composer as q_2).U()
        } else {
            n0_2.a(f3.a_2.y(), "返回", c_2.j(U.l_2.b, 22f), Palette.textPrimary, composer, 432)
        }
    }, false)

    internal val lambda_2: Function2<m_2, Int, Any?> = b_2(-601741971, { composer: m_2, changed: Int ->
        if ((changed and 0xb) == 2 && (composer as q_2).G()) {
            (composer as q_2).U()
        } else {
            n0_2.a(R2.l_2.y(), "重新扫描", c_2.j(U.l_2.b, 20f), Palette.textSecondary, composer, 432)
        }
    }, false)

    /**
     * The first argument is unused. The mask is 0x51 rather than 0xb because the changed bits also
     * cover that extra leading argument.
     */
    internal val lambda_3: Function3<Any?, m_2, Int, Any?> = b_2(-1314706031, { _: v.b_2, composer: m_2, changed: Int ->
        if ((changed and 0x51) == 16 && (composer as q_2).G()) {
            (composer as q_2).U()
        } else {
            // Lists the default rules: ringtones, notification sounds, recordings, voice messages
            // and cached fragments are blocked. A song restored below is not blocked again.
            p2_2.b(
                "默认会挡掉铃声、通知音、录音、语音消息与缓存片段。每条规则都能单独关；被误伤的歌在下方点「加回来」即可，之后不再被自动屏蔽。",
                null, Palette.textMuted, h0.c_2.w(11.5), null, null, null, 0L, null, null, h0.c_2.x(17),
                0, false, 0, 0, null, null, composer, 3078, 6, 130034
            )
        }
    }, false)

    internal val lambda_4: Function3<Any?, m_2, Int, Any?> = b_2(1630441009, { _: u_2, composer: m_2, changed: Int ->
        if ((changed and 0x51) == 16 && (composer as q_2).G()) {
            (composer as q_2).U()
        } else {
            // Tells the user that rule settings are kept without the audio permission and apply
            // once it is granted.
            p2_2.b(
                "授予「读取音频」权限后才能扫描并查看被屏蔽的音频。规则设置仍会保存，授权后自动生效。",
                null, Palette.textSecondary, h0.c_2.x(12), null, null, null, 0L, null, null,
                h0.c_2.x(17), 0, false, 0, 0, null, null, composer, 3078, 6, 130034
            )
        }
    }, false)

    internal val lambda_5: Function3<Any?, m_2, Int, Any?> = b_2(572425302, { _: v.b_2, composer: m_2, changed: Int ->
        if ((changed and 0x51) == 16 && (composer as q_2).G()) {
            (composer as q_2).U()
        } else {
            // The card body is lambda_4, so the permission wording is edited there.
            LbCard("需要媒体权限", null, lambda_4, composer, 390, 2)
        }
    }, false)

    internal val lambda_6: Function3<Any?, m_2, Int, Any?> = b_2(396698239, { _: v.b_2, composer: m_2, changed: Int ->
        if ((changed and 0x51) == 16 && (composer as q_2).G()) {
            (composer as q_2).U()
        } else {
            // Empty-state text that points users to the More menu in the local music list.
            p2_2.b(
                "当前没有被屏蔽的音频。可以在本地音乐列表的「更多」菜单里屏蔽某一首。",
                null, Palette.textMuted, h0.c_2.w(11.5), null, null, null, 0L, null, null, h0.c_2.x(17),
                0, false, 0, 0, null, null, composer, 3078, 6, 130034
            )
        }
    }, false)

    internal val lambda_7: Function3<Any?, m_2, Int, Any?> = b_2(-1198644618, { _: v.b_2, composer: m_2, changed: Int ->
        if ((changed and 0x51) == 16 && (composer as q_2).G()) {
            (composer as q_2).U()
        } else {
            c0_2.c(composer, c_2.e(U.l_2.b, 24f))
        }
    }, false)
}
