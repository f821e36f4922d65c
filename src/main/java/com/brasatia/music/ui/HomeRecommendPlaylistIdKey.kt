package com.brasatia.music.ui

import com.brasatia.music.data.Playlist

// items 用的 key 选择器：以歌单 id 作为每个卡片的 key。
internal object HomeRecommendPlaylistIdKey : (Playlist) -> Any {
    /**
     * Ids must be unique across the list, because lazy lists reject duplicate keys.
     */
    override fun invoke(playlist: Playlist): Any = playlist.id
}
