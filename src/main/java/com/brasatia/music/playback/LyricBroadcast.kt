/*
 * Pushes the current lyric line, the full lyric text and the track metadata as explicit broadcasts
 * to one receiver package, once per action string, so the receiver gets it under whichever of
 * those actions it listens for.
 */
package com.brasatia.music.playback

import android.content.Context
import android.content.Intent
import com.brasatia.music.data.Song

/**
 * 把当前歌词行和整份歌词以广播推给 vivo 的音乐组件。
 * 对 [ACTIONS] 里的每个 action 各发一次。
 */
object LyricBroadcast {

    private const val VIVO_PKG = "com.vivo.musicwidgetmix" // 接收歌词广播的 vivo 组件包名
    const val EXTRA_LYRIC = "vivomusicmix.extra.key.lyric"

    private val ACTIONS = listOf(
        "com.vivo.musicwidgetmix.lyric",
        "com.vivo.musicwidgetmix.action.LYRIC",
        "com.vivo.musicwidgetmix.LYRIC_CHANGED",
        "vivo.intent.action.LYRIC",
    )

    fun sendLyric(context: Context, song: Song?, line: String, fullLrc: String = "") {
        // A null song sends nothing, so a caller can pass the current song without checking it
        // first.
        if (song == null) return
        for (action in ACTIONS) {
            // 单个广播失败不影响其余 action
            runCatching {
                val intent = Intent(action)
                // Setting the package makes each broadcast explicit, so it is delivered only to
                // that package.
                intent.setPackage(VIVO_PKG)
                intent.putExtra(EXTRA_LYRIC, line)
                intent.putExtra("vivomusicmix.extra.key.lyrics", fullLrc)
                intent.putExtra("track", song.name)
                intent.putExtra("artist", song.artist)
                intent.putExtra("album", song.album)
                intent.putExtra("duration", song.durationMs)
                context.sendBroadcast(intent)
            }
        }
    }
}
