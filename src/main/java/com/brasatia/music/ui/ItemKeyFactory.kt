/*
 * Adapts a per-song key function into an index-based one by looking up items[index].
 */
package com.brasatia.music.ui

import com.brasatia.music.data.BlockedLocalSong

internal class ItemKeyFactory(
    private val key: (BlockedLocalSong) -> Any,
    private val items: List<BlockedLocalSong>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
