/*
 * After a 300 ms delay, restarts the song from position 0 at the lower quality tier, but only if
 * it is still current.
 */
package com.brasatia.music.ui

import com.brasatia.music.data.QualityTier
import com.brasatia.music.data.Song
import kotlinx.coroutines.delay

class OnPlayerErrorRetry(
    private val model: MusicViewModel,
    private val cur: Song,
    private val lower: QualityTier,
) {
    suspend fun run() {
        delay(300)
        if (model.current == cur) {
            model.start(cur, 0, lower)
        }
    }
}
