/*
 * Turns a per-playlist content-type function into an index-based one by reading items[index]
 * first.
 */
package com.brasatia.music.ui

import com.brasatia.music.data.Playlist

class HomeRecommendContentTypeAt(
    private val contentType: (Playlist) -> Any?,
    private val items: List<Playlist>
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
