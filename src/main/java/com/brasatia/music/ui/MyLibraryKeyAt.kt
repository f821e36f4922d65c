/*
 * Index-to-key adapter: it reads items[index] and returns whatever key produces for that user
 * playlist.
 */
package com.brasatia.music.ui

import com.brasatia.music.data.PlatformApi.UserPlaylist

class MyLibraryKeyAt(
    private val key: (UserPlaylist) -> Any,
    private val items: List<UserPlaylist>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
