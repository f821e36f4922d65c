package com.brasatia.music.ui

import I.c0_2
import com.brasatia.music.data.MusicSource

private class WySourcePick(
    private val ckSource: c0_2,
    private val ckSheet: c0_2
) : () -> Unit {

    override fun invoke() {
        // Takes no argument; the source written here is always MusicSource.WY.
        writeCheckedSource(ckSource, MusicSource.WY)
        writeCheckSheet(ckSheet, true)
    }
}
