package com.brasatia.music.ui

import android.app.Application
import android.net.Uri
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import com.brasatia.music.data.Api
import com.brasatia.music.data.DebugLog
import com.brasatia.music.data.Lyrics
import com.brasatia.music.data.Prefs
import com.brasatia.music.data.QualityTier
import com.brasatia.music.data.Song
import com.brasatia.music.playback.MediaMeta
import com.brasatia.music.playback.NowPlaying
import com.brasatia.music.playback.PlaybackService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.net.URI

@UnstableApi
class MusicViewModel(application: Application) : AndroidViewModel(application) {
    private var kgCountdownJob: Job? = null
    private var lastLyricIdx = -1
    private var lyricJob: Job? = null
    private var playJob: Job? = null
    /** 播放请求序号。每次 start 递增，异步播放路径在关键点校验，防止过期请求回写状态 */
    private var playSeq = 0L
    private var queueAnchor = 0
    private val hiResIncompatible: HashMap<String, QualityTier>
    private val player: ExoPlayer
    private val prefs: Prefs
    /** 当前播放链路使用的音质档位 */
    lateinit var playbackTier: QualityTier

    private fun restoreLastPlayback() {
        val saved = prefs.lastSong() ?: return
        val savedQueue = prefs.lastQueue()
        current = saved
        // Falls back to a one-song queue when the saved queue lacks the song, so the anchor below
        // is never -1.
        queue = if (savedQueue.any { it.id == saved.id && it.source == saved.source }) savedQueue else listOf(saved)
        queueAnchor = queue.indexOfFirst { it.id == saved.id && it.source == saved.source }
        // A negative saved position is clamped to 0.
        position = prefs.lastPosition().coerceAtLeast(0L)
        positionStamp = SystemClock.elapsedRealtime()
        duration = saved.durationMs
        playingSource = saved.source
        lyricJob?.cancel()
        lyricJob = viewModelScope.launch {
            lyricLoading = true
            lyrics = runCatching { Api.getLyric(saved) }.getOrElse { emptyList() }
            lyricLoading = false
        }
    }

    internal fun start(song: Song, startPosition: Long, tier: QualityTier) {
        // 之前记下 hi-res 不兼容的歌曲，请求档位更高时沿用记下的兼容档位
        val memo = hiResIncompatible[song.source.key + ":" + song.id]
        // The remembered tier only caps a higher request. An equal or lower request is used as
        // given.
        val effectiveTier = if (memo != null && tier.ordinal > memo.ordinal) {
            DebugLog.i("PLAY", "沿用兼容档位 ${memo.label}（原请求 ${tier.label}）song=${song.name}")
            memo
        } else tier
        // 取消上一首的播放任务，防竞态
        playJob?.cancel()
        // 先递增序号再切 current，过期的异步请求比对序号后自行放弃
        val myPlaySeq = playSeq + 1
        playSeq = myPlaySeq
        playbackTier = effectiveTier
        current = song
        // With an empty queue the anchor is looked up in results. It is -1 when the song is in
        // neither list.
        queueAnchor = (if (queue.isEmpty()) results else queue).indexOfFirst { it.id == song.id && it.source == song.source }
        // 记住本轮播放，冷启动后可恢复到歌曲和当时进度。
        prefs.saveLastPlayback(song, queue, startPosition)
        lyrics = emptyList()
        error = null
        preparing = true
        prepareProgress = 0f
        prepareStatus = "获取播放链接…"
        playingSource = song.source
        playingQuality = ""
        duration = 0L
        position = 0
        // 清掉上一首的歌词任务和文本
        lyricJob?.cancel()
        NowPlaying.setLyricsText("")

        lyricJob = viewModelScope.launch {
            lyricLoading = true
            val fetchedLyrics = runCatching { Api.getLyric(song) }.getOrElse { emptyList() }
            // Stop here if a newer start has replaced myPlaySeq, so late lyrics never land on the
            // next song.
            if (!startAlive(myPlaySeq, this@MusicViewModel)) return@launch
            lyrics = fetchedLyrics
            lyricLoading = false
            // 歌词到达即同步到 NowPlaying 与蓝牙歌词
            NowPlaying.setLyricsText(Lyrics.toLrc(fetchedLyrics))
            // -2 matches neither the reset value -1 nor any real line index, so the next sync
            // cannot treat the line as already sent.
            lastLyricIdx = -2
            syncBluetoothLyric()
            if (NowPlaying.active) PlaybackService.push(getApplication())
        }
        playJob = viewModelScope.launch {
            startPlayback(myPlaySeq, song, effectiveTier, this@MusicViewModel, startPosition)
        }
    }

    internal fun startFile(file: File, startPosition: Long) {
        // Logs the first 32 bytes as 64 hex characters. The whole file is read to get them. A read
        // failure becomes the log text and is not thrown.
        val headStr = runCatching { file.inputStream().use { it.readBytes().take(32).joinToString("") { b -> "%02x".format(b) } } }
            .getOrElse { "readerr:$it" }
        DebugLog.raw("PLAY", "startFile path=${file.absolutePath} size=${file.length()} head=$headStr")
        val mediaItem = MediaItem.Builder()
            .setUri(Uri.fromFile(file))
            .setMediaMetadata(MediaMeta.build())
            .build()
        player.setMediaItem(mediaItem)
        player.prepare()
        // Zero or negative positions start from the beginning.
        if (startPosition > 0) player.seekTo(startPosition)
        player.play()
        preparing = false
        markPlayBegin()
    }

    /** 启动 kgCountdown 的 60 秒倒计时 */
    private fun startKgCountdown() {
        kgCountdownJob?.cancel()
        kgCountdownJob = viewModelScope.launch {
            kgCountdown = 60
            // Ticks about once a second, so 60 reaches 0 after roughly 60 seconds. Calling again
            // cancels and restarts the count.
            while (kgCountdown > 0) {
                delay(1000)
                kgCountdown--
            }
        }
    }

    internal fun startLocal(song: Song, startPosition: Long) {
        val mediaItem = MediaItem.Builder()
            .setUri(song.uri)
            .setMediaMetadata(MediaMeta.build())
            .build()
        player.setMediaItem(mediaItem)
        player.prepare()
        if (startPosition > 0) player.seekTo(startPosition)
        player.play()
        preparing = false
        markPlayBegin()
    }

    internal fun startUrl(url: String, startPosition: Long, cacheKey: String?, bypassCache: Boolean) {
        // 入口处把 http:// 统一升级为 https://
        val upgraded = if (url.startsWith("http://", ignoreCase = true)) {
            "https://" + url.substring("http://".length)
        } else url
        // A URL that URI cannot parse logs host "?" instead of throwing.
        DebugLog.i("PLAY", "startUrl https=${upgraded.startsWith("https", ignoreCase = true)} host=${runCatching { URI(upgraded).host }.getOrDefault("?")} schemeUpgraded=${upgraded != url} cacheKey=$cacheKey bypassCache=$bypassCache")
        val mediaItem = MediaItem.Builder()
            .setUri(Uri.parse(upgraded))
            .setCustomCacheKey(cacheKey.takeUnless { bypassCache })
            .setMediaMetadata(MediaMeta.build())
            .build()
        if (bypassCache) {
            // 绕过缓存：用直连数据源单独构建媒体源
            player.setMediaSource(
                z1.N_2(directDataSourceFactory, F1.l_2()).c(mediaItem)
            )
        } else {
            player.setMediaItem(mediaItem)
        }
        player.prepare()
        if (startPosition > 0) player.seekTo(startPosition)
        player.play()
        preparing = false
        markPlayBegin()
        DebugLog.i("PLAYBUF", "起播 begin pos=${startPosition}ms buffered=${player.bufferedPosition}ms bypassCache=$bypassCache")
    }

    internal suspend fun withMain(block: () -> Unit) = withContext(Dispatchers.Main) { block() }

    private fun stateName(state: Int) = when (state) {
        androidx.media3.common.Player.STATE_IDLE -> "IDLE"
        androidx.media3.common.Player.STATE_BUFFERING -> "BUFFERING"
        androidx.media3.common.Player.STATE_READY -> "READY"
        androidx.media3.common.Player.STATE_ENDED -> "ENDED"
        else -> "UNKNOWN($state)"
    }

    /**
     * Returns the tiers from the requested one back down to entries[0]. With entries [A, B, C, D]
     * and tier C it gives [C, B, A]. A tier missing from entries gives [A].
     */
    private fun tierFallbackChain(tier: QualityTier): List<QualityTier> {
        val all = QualityTier.entries
        val idx = all.indexOf(tier).let { if (it < 0) 0 else it }
        val sublist = all.subList(0, idx + 1)
        return if (sublist.size <= 1) sublist.toList() else sublist.toMutableList().apply { reverse() }
    }
}
