/*
 * Holds one playlist's metadata and songs, with the counts and the song list defaulting to empty.
 */
package com.brasatia.music.data

data class Playlist(
    val id: String,
    val name: String,
    val cover: String,
    val source: MusicSource,
    val songCount: Int = 0,
    val playCount: Long = 0,
    val songs: List<Song> = emptyList(),
)
