package com.brasatia.music.data

/** 下载记录 */
data class DownloadRecord(
    val song: Song,
    val qualityLabel: String,
    val path: String,
    val timeMs: Long,
    val ok: Boolean = true,
)
