package com.brasatia.music.ui

import p1.q_2

/**
 * 播放用的 HTTP Factory：UA 与超时设置
 */
private object MusicViewModelHttpFactory2 : () -> q_2 {

    public override fun invoke(): q_2 {
        return q_2().apply {
            // Each call builds a new instance, so settings are never shared.
            b = "BrasatiaMusic/1.9.10"
            c = 15_000
            d = 30_000
            e = true
        }
    }
}
