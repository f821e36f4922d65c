package com.brasatia.music.ui

import I.c0_2
import com.brasatia.music.data.MusicSource

private class SecondSourcePick(
    private val ckSource: c0_2,
    private val ckSheet: c0_2
) : (MusicSource) -> Unit {

    override fun invoke(src: MusicSource) {
        // The same order as the other picks: source first, then the flag set true.
        writeCheckedSource(ckSource, src)
        writeCheckSheet(ckSheet, true)
    }
}
