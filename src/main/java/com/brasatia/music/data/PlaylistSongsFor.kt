/*
 * Picks the WY or KG song fetcher by playlist source; other sources get nothing.
 */
package com.brasatia.music.data

/** 拉取歌单曲目（仅网易/酷狗，其余返回空） */
suspend fun playlistSongsFor(playlist: Playlist): List<Song> = when (playlist.source) {
    MusicSource.WY -> Api.wyPlaylistSongs(playlist.id)
    MusicSource.KG -> Api.kgPlaylistSongs(playlist.id)
    else           -> emptyList()
}
