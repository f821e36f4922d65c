/*
 * Predicate matching a song by id and source; equal ids from other sources don't match.
 */
package com.brasatia.music.ui

import com.brasatia.music.data.Song

/**
 * 匹配同一首歌：id 与来源都相同。
 */
private class SameSong(
		private val song: Song
	) : (Song) -> Boolean {

    override fun invoke(other: Song): Boolean {
        return other.id == song.id && other.source == song.source
    }
}
