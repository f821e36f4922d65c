/*
 * Builds a Media3 MediaMetadata snapshot by reading the NowPlaying singleton when it is called.
 * Title, artist, album, favorite flag and cover go into standard fields, and the full lyric text
 * goes into several extras keys, two of them as small JSON strings from the private helpers. Call
 * build again after NowPlaying changes, because the returned object does not update itself.
 */
package com.brasatia.music.playback

import android.net.Uri
import android.os.Bundle
import androidx.media3.common.HeartRating
import androidx.media3.common.MediaMetadata
import org.json.JSONObject

/**
 * 把 [NowPlaying] 映射成系统媒体控件读取的 MediaMetadata，
 * 并在 extras 里附带各厂商读取的歌词键。
 */
object MediaMeta {

    private const val KEY_LYRIC = "android.media.metadata.LYRIC"
    private const val KEY_LYRICS_PLURAL = "android.media.metadata.LYRICS"

    private const val EXTRA_LYRICS = "com.brasatia.music.LYRICS"

    private const val KEY_SUPPORT_LYRIC_INFO = "android.media.metadata.SUPPORT_LYRIC_INFO"
    private const val KEY_LYRIC_INFO_HONOR = "lyric_info"
    private const val KEY_LYRIC_INFO_OPPO = "lyricInfo"

    private const val KEY_VIVO_CAST_STATE = "vivomusicmix.media.metadata.cast_state"
    private const val KEY_VIVO_ALBUM_ART_URL = "vivomusicmix.media.metadata.ALBUM_ART_URL"

    fun build(): MediaMetadata {
        val np = NowPlaying
        // Whitespace-only lyrics count as none: with lyricsText "  ", the support flag is 0 and
        // both JSON objects carry noLyric true.
        val hasLyrics = np.lyricsText.isNotBlank()
        val extras = Bundle().apply {
            putString(KEY_LYRIC, np.lyricsText)
            putString(KEY_LYRICS_PLURAL, np.lyricsText)
            if (hasLyrics) putString(EXTRA_LYRICS, np.lyricsText)
            putLong(KEY_SUPPORT_LYRIC_INFO, if (hasLyrics) 1L else 0L)
            putString(KEY_LYRIC_INFO_HONOR, lyricInfoJson(np.lyricsText, hasLyrics))
            putString(KEY_LYRIC_INFO_OPPO, oppoLyricJson(np.lyricsText, hasLyrics))
            putString(KEY_VIVO_ALBUM_ART_URL, np.cover)
            putLong(KEY_VIVO_CAST_STATE, 0L)
        }
        return MediaMetadata.Builder().apply {
            setTitle(np.title)
            setArtist(np.artist)
            setAlbumTitle(np.album)
            setDisplayTitle(np.title)
            setSubtitle(np.artist)
            setDescription(
                listOf(np.artist, np.album).filter { it.isNotBlank() }.joinToString(" · ")
            )
            setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC)
            setExtras(extras)
            setUserRating(HeartRating(np.favorite))
            // 只有网络地址才作为封面 URI
            if (np.cover.startsWith("http")) {
                // A parse failure is swallowed, and the metadata is then built without an artwork
                // URI.
                runCatching { setArtworkUri(Uri.parse(np.cover)) }
            }
        }.build()
    }

    /** lyric_info 键的 JSON 内容。 */
    private fun lyricInfoJson(lyric: String, hasLyrics: Boolean): String =
        """{"type":1,"songId":"${NowPlaying.mediaId.replace("\"", "")}","lyric":${JSONObject.quote(lyric)},"lyricSwitch":true,"noLyric":${!hasLyrics}}"""

    /** lyricInfo 键的 JSON 内容。 */
    private fun oppoLyricJson(lyric: String, hasLyrics: Boolean): String =
        """{"id":0,"songId":"${NowPlaying.mediaId.replace("\"", "")}","lyricType":0,"lyric":${JSONObject.quote(lyric)},"noLyric":${!hasLyrics}}"""
}
