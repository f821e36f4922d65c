/*
 * Describes a resolved playback stream with its address, key and ekey values, format, quality,
 * encryption flag and source, plus a file extension derived from the format.
 */
package com.brasatia.music.data

data class StreamInfo(
    val url: String,
    val key: String = "",
    val ekey: String = "",
    val format: String = "",
    val quality: String = "",
    val encrypted: Boolean = false,
    val source: MusicSource = MusicSource.QS,
) {
    /** 按格式映射的文件扩展名，未知或空格式默认 mp3。 */
    val ext: String
        get() = when (format.lowercase()) {
            "flac", "mflac" -> "flac"
            "ogg", "mgg" -> "ogg"
            "m4a", "mp4", "aac" -> "m4a"
            else -> "mp3"
        }
}
