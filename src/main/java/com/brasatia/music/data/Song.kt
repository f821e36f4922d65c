/*
 * Holds one track's metadata and source, and formats its millisecond duration as minutes:seconds
 * for display.
 */
package com.brasatia.music.data

data class Song(
    val id: String,
    val name: String,
    val artist: String,
    val album: String,
    val cover: String,
    /** 时长（毫秒） */
    val durationMs: Long,
    val source: MusicSource = MusicSource.QS,
    /** 播放地址，默认为空 */
    val uri: String = "",
) {
    val durationText: String
        get() {
            if (durationMs <= 0) return "--:--"
            val s = durationMs / 1000
            // Minutes are not wrapped into hours, so 3725000 ms gives "62:05".
            return "%d:%02d".format(s / 60, s % 60)
        }
}
