/*
 * Puts the received MusicSource into ckSource, then sets ckSheet to true, so the source is set
 * before the flag changes.
 */
package com.brasatia.music.ui

import androidx.compose.runtime.MutableState
import com.brasatia.music.data.MusicSource

internal class ThirdSourcePick(
    private val ckSource: MutableState<MusicSource?>,
    private val ckSheet: MutableState<Boolean>
) : (MusicSource) -> Unit {

    override fun invoke(src: MusicSource) {
        writeCheckedSource(ckSource, src)
        writeCheckSheet(ckSheet, true)
    }
}
