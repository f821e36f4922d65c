/*
 * Restarts keepSong at keepPos in the lower tier, with no check that it is still current.
 */
package com.brasatia.music.ui

import com.brasatia.music.data.QualityTier
import com.brasatia.music.data.Song

class ResumeKeepPosition(
    private val model: MusicViewModel,
    private val keepSong: Song,
    private val keepPos: Long,
    private val lower: QualityTier,
) {
    fun run() {
        model.start(keepSong, keepPos, lower)
    }
}
