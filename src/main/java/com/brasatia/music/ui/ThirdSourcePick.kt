package com.brasatia.music.ui

import I.c0_2
import com.brasatia.music.data.MusicSource

private class ThirdSourcePick(
    private val ckSource: c0_2,
    private val ckSheet: c0_2
) : (MusicSource) -> Unit {

    override fun invoke(src: MusicSource) {
        // The source comes first, then the flag, matching the other source picks.
        writeCheckedSource(ckSource, src)
        writeCheckSheet(ckSheet, true)
    }
}
