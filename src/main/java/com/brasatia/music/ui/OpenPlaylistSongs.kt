/*
 * Fetches a playlist's songs and, if it is still active, shows them and stores them on the
 * matching recommended playlist entry.
 */
package com.brasatia.music.ui

import com.brasatia.music.data.Api
import com.brasatia.music.data.DebugLog
import com.brasatia.music.data.Playlist

internal suspend fun openPlaylistSongs(p: Playlist, viewModel: MusicViewModel) {
    try {
        val songs = Api.playlistSongs(p)
        if (viewModel.activePlaylist?.id == p.id) {
            viewModel.playlistSongs = songs
            viewModel.recPlaylists = viewModel.recPlaylists.map { if (it.id == p.id) it.copy(songs = songs) else it }
        }
    } catch (e: Exception) {
        // Failures are logged with the playlist id as well as shown as a toast.
        DebugLog.e("HOME", "playlistSongs ${p.id} 失败：${e.message}", e)
        viewModel.toast = "歌单加载失败：${e.message}"
    } finally {
        if (viewModel.activePlaylist?.id == p.id) viewModel.playlistLoading = false
    }
}
