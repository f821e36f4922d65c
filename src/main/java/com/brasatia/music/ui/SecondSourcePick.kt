/*
 * Writes the MusicSource it is handed into ckSource and then sets ckSheet to true, in that order,
 * each time it runs.
 */
package com.brasatia.music.ui

import androidx.compose.runtime.MutableState
import com.brasatia.music.data.MusicSource

internal class SecondSourcePick(
    private val ckSource: MutableState<MusicSource?>,
    private val ckSheet: MutableState<Boolean>
) : (MusicSource) -> Unit {

    override fun invoke(src: MusicSource) {
        writeCheckedSource(ckSource, src)
        writeCheckSheet(ckSheet, true)
    }
}
