/*
 * Composable lazy-list item renderer that draws the playlist at the given index as a PlaylistCard.
 */
package com.brasatia.music.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.brasatia.music.data.Playlist

class HomeRecommendItem(
    private val items: List<Playlist>,
    private val vm: MusicViewModel
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        // The index must fall within items, so the list's item count has to match items.size.
        val playlist = items[index]
        // A click passes this exact playlist to vm.openPlaylist.
        PlaylistCard(playlist) { vm.openPlaylist(playlist) }
    }

}
