/*
 * Maps a blocked song to the URI string of its song.
 */
package com.brasatia.music.ui

import com.brasatia.music.data.BlockedLocalSong

internal object BlockedSongUri : (BlockedLocalSong) -> String {
    override fun invoke(item: BlockedLocalSong) = item.song.uri
}
