/*
 * Adapts a per-song content-type function into an index-based one by looking up items[index].
 */
package com.brasatia.music.ui

import com.brasatia.music.data.BlockedLocalSong

internal class ItemContentTypeFactory(
    private val contentType: (BlockedLocalSong) -> Any?,
    private val items: List<BlockedLocalSong>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
