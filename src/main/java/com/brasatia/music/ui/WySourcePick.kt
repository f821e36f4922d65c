/*
 * Takes no argument and always stores MusicSource.WY in ckSource. It then sets ckSheet to true.
 */
package com.brasatia.music.ui

import androidx.compose.runtime.MutableState
import com.brasatia.music.data.MusicSource

internal class WySourcePick(
    private val ckSource: MutableState<MusicSource?>,
    private val ckSheet: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        writeCheckedSource(ckSource, MusicSource.WY)
        writeCheckSheet(ckSheet, true)
    }
}
