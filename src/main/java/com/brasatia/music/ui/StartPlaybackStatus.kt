/*
 * If startAlive still holds for its sequence number, records the actual source and quality, sets
 * the status text, adds the requested song to history and publishes now-playing.
 */
package com.brasatia.music.ui

import com.brasatia.music.data.Song
import com.brasatia.music.data.StreamInfo

/** 就绪后更新播放来源、音质与状态文案并记录播放历史；已失效则整段跳过。 */
internal class StartPlaybackStatus(
    private val viewModel: MusicViewModel,
    private val actual: Song,
    private val info: StreamInfo,
    private val song: Song,
    private val seq: Long,
) : () -> Unit {
    override fun invoke() {
        if (startAlive(seq, viewModel)) {
            viewModel.playingSource = actual.source
            viewModel.playingQuality = viewModel.qualityLabel(info.quality)
            // Encrypted localDecrypt streams name their format, else a generic label; other
            // localDecrypt streams show downloading, the rest buffering.
            viewModel.prepareStatus = if (actual.source.localDecrypt && info.encrypted) {
                "本地解密 · ${info.format.ifBlank { "加密音频" }}"
            } else if (actual.source.localDecrypt) "下载中…" else "缓冲中…"
            viewModel.prefs.addPlayHistory(song)
            viewModel.publishNowPlaying(song, actual.source)
        }
    }
}
