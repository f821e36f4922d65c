package com.brasatia.music.data

/** 推荐数据：标题及对应的歌单与歌曲。 */
data class RecommendData(
    val title: String,
    val playlists: List<Playlist>,
    val songs: List<Song>,
)
