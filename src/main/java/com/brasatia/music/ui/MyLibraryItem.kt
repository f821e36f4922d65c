/*
 * Composable lazy-list item that shows the user playlist at the given index as a UserPlaylistCard.
 */
package com.brasatia.music.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.brasatia.music.data.MusicSource
import com.brasatia.music.data.PlatformApi.UserPlaylist

// 用户歌单卡片：点击即通过 openPlatformPlaylist 打开该平台歌单。
class MyLibraryItem(
    private val items: List<UserPlaylist>,
    private val vm: MusicViewModel,
    private val src: MusicSource
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // An index outside items throws.
        val playlist = items[index]
        // The src fixed at construction goes along with the playlist, so every card built from one
        // instance opens against the same source.
        UserPlaylistCard(playlist) { vm.openPlatformPlaylist(playlist, src) }
    }

}
