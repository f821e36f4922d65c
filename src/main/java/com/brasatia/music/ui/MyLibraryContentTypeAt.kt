/*
 * Index-based content type for user playlists: it looks up items[index] and passes it to
 * contentType, and out-of-range indexes throw.
 */
package com.brasatia.music.ui

import com.brasatia.music.data.PlatformApi.UserPlaylist

class MyLibraryContentTypeAt(
    private val contentType: (UserPlaylist) -> Any?,
    private val items: List<UserPlaylist>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
