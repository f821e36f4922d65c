/*
 * Key selector that uses a user playlist's id as its key.
 */
package com.brasatia.music.ui

import com.brasatia.music.data.PlatformApi.UserPlaylist

internal object MyLibraryPlaylistIdKey : (UserPlaylist) -> Any {
    override fun invoke(playlist: UserPlaylist): Any = playlist.id
}
