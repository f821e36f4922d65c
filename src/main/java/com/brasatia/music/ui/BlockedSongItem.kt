/*
 * Renders the blocked song at the given index of items as a lazy-list row by handing it and the
 * view model to BlockedRow.
 */
package com.brasatia.music.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.brasatia.music.data.BlockedLocalSong

internal class BlockedSongItem(
    private val items: List<BlockedLocalSong>,
    private val vm: MusicViewModel
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val song = items[index]
        BlockedRow(song, vm)
    }
}
