package com.brasatia.music.data

/** 被屏蔽规则拦下的本地歌曲及原因。 */
data class BlockedLocalSong(val song: Song, val reason: String)
