/*
 * Maps a stored key to a lyric mode, falling back to WORD for null or unknown keys.
 */
package com.brasatia.music.data

/** 歌词显示模式：逐字（默认）/ 整行。 */
enum class LyricMode(val key: String, val label: String) {
    WORD("word", "逐字"), LINE("line", "整行");
    companion object {
        fun of(s: String?): LyricMode = entries.firstOrNull { it.key == s } ?: WORD
    }
}
