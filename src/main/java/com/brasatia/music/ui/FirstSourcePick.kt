/*
 * Stores the MusicSource it receives in ckSource and then sets ckSheet to true. The source is
 * therefore written before the sheet flag changes.
 */
package com.brasatia.music.ui

import androidx.compose.runtime.MutableState
import com.brasatia.music.data.MusicSource

internal class FirstSourcePick(
    private val ckSource: MutableState<MusicSource?>,
    private val ckSheet: MutableState<Boolean>
) : (MusicSource) -> Unit {

    override fun invoke(src: MusicSource) {
        writeCheckedSource(ckSource, src)
        writeCheckSheet(ckSheet, true)
    }
}
