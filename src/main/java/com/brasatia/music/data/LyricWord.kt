/*
 * One timed word of a lyric line, with its start, duration and text.
 */
package com.brasatia.music.data

data class LyricWord(val startMs: Long, val durMs: Long, val text: String)
