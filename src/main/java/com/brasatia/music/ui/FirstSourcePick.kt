package com.brasatia.music.ui

import I.c0_2
import com.brasatia.music.data.MusicSource

private class FirstSourcePick(
    private val ckSource: c0_2,
    private val ckSheet: c0_2
) : (MusicSource) -> Unit {

    override fun invoke(src: MusicSource) {
        // The source is written first, so the flag is never set without one.
        writeCheckedSource(ckSource, src)
        writeCheckSheet(ckSheet, true)
    }
}
