package com.brasatia.music.data

/**
 * 热搜数据：标题、热词与歌曲列表。
 */
data class HotData(val title: String, val words: List<String>, val songs: List<Song>)
