/*
 * Loads the songs of a platform user playlist for the chosen source and shows them only if that
 * playlist is still the active one.
 */
package com.brasatia.music.ui

import com.brasatia.music.data.MusicSource
import com.brasatia.music.data.PlatformApi
import com.brasatia.music.data.Song

private suspend fun openPlatformPlaylistSongs(src: MusicSource, cookie: String, up: PlatformApi.UserPlaylist, viewModel: MusicViewModel) {
    try {
        // Other sources get an empty list and make no request.
        val songs: List<Song> = when (src) {
            MusicSource.WY -> PlatformApi.wyPlaylistSongs(cookie, up.id)
            MusicSource.KG -> PlatformApi.kgPlaylistSongs(cookie, up.id)
            MusicSource.QQ -> PlatformApi.qqPlaylistSongs(cookie, up.id)
            else -> emptyList()
        }
        // A late reply for a playlist that is no longer active is dropped.
        if (viewModel.activePlaylist?.id == up.id) {
            viewModel.playlistSongs = songs
            // 「喜欢的音乐」歌曲均来自收藏，标记 favKey 并同步会话收藏状态。
            if (up.isLiked) {
                songs.forEach { viewModel.platformFavoriteKeys[viewModel.favKey(it)] = true }
                viewModel.syncFavoriteToSession()
            }
        }
    } catch (e: Exception) {
        viewModel.toast = "歌单歌曲加载失败：${e.message}"
    } finally {
        // Same check, so a stale request leaves a newer load's flag alone.
        if (viewModel.activePlaylist?.id == up.id) viewModel.playlistLoading = false
    }
}
