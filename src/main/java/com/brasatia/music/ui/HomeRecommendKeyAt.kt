/*
 * Maps a list index to an item key by applying key to items[index].
 */
package com.brasatia.music.ui

import com.brasatia.music.data.Playlist

class HomeRecommendKeyAt(
    private val key: (Playlist) -> Any,
    private val items: List<Playlist>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
