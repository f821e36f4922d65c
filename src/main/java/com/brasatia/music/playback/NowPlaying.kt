/*
 * Holds the shared playback state as @Volatile fields on a singleton, so a write on one thread is
 * seen by reads on others, though a group of fields is not updated as one unit. MediaMeta.build
 * reads title, artist, album, lyrics, cover, mediaId and favorite from here. The nullable
 * callbacks let system media controls route actions back to whatever code assigned them.
 */
package com.brasatia.music.playback

import android.graphics.Bitmap
import com.brasatia.music.data.Song

/**
 * 当前正在播放的状态，以及系统媒体控件触发的回调。
 */
object NowPlaying {

    @Volatile var active: Boolean = false
    @Volatile var title: String = ""
    @Volatile var mediaId: String = ""
    @Volatile var artist: String = ""
    @Volatile var album: String = ""
    @Volatile var cover: String = ""               // 封面图地址
    @Volatile var lyricLine: String = ""           // 当前一句歌词
    @Volatile var lyricsText: String = ""          // 整首歌词
    @Volatile var sourceLabel: String = ""
    @Volatile var quality: String = ""             // 音质标签
    @Volatile var durationMs: Long = 0
    @Volatile var positionMs: Long = 0
    @Volatile var isPlaying: Boolean = false
    @Volatile var artwork: Bitmap? = null          // 封面位图
    @Volatile var favorite: Boolean = false        // 当前歌曲是否已喜欢

    /** 当前播放队列。 */
    @Volatile var queue: List<Song> = emptyList()

    @Volatile var onFavorite: (() -> Unit)? = null

    @Volatile var onPlay: (() -> Unit)? = null
    @Volatile var onPause: (() -> Unit)? = null
    @Volatile var onToggle: (() -> Unit)? = null
    @Volatile var onNext: (() -> Unit)? = null
    @Volatile var onPrev: (() -> Unit)? = null
    @Volatile var onClose: (() -> Unit)? = null

    /** 系统媒体控件拖动进度时调用。 */
    @Volatile var onSeek: ((Long) -> Unit)? = null

    /** 系统媒体控件设置评分时调用。 */
    @Volatile var onSetRating: ((Boolean) -> Unit)? = null

    /** 把所有状态恢复为初始值（回调不动）。 */
    fun reset() {
        active = false
        title = ""; mediaId = ""
        artist = ""; album = ""; cover = ""; lyricLine = ""; lyricsText = ""
        sourceLabel = ""; quality = ""
        // artwork is set to null, which drops this object's reference to the bitmap; the bitmap
        // itself is not recycled here.
        durationMs = 0; positionMs = 0; isPlaying = false; artwork = null
        favorite = false
        queue = emptyList()
    }
}
