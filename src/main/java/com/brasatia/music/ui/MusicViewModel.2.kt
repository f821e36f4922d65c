package com.brasatia.music.ui

import S.v_2

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.NoOpCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.extractor.DefaultExtractorsFactory
import com.brasatia.music.data.DebugLog
import com.brasatia.music.data.HotData
import com.brasatia.music.data.MusicSource
import com.brasatia.music.data.PlatformStore
import com.brasatia.music.data.PlayMode
import com.brasatia.music.data.Prefs
import com.brasatia.music.data.QualityTier
import com.brasatia.music.data.RecommendData
import com.brasatia.music.data.Song
import com.brasatia.music.playback.NowPlaying
import com.brasatia.music.playback.PlaybackService
import com.brasatia.music.playback.PlayerHolder
import java.io.IOException
import java.util.HashMap
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient

class MusicViewModel(app: Application) : AndroidViewModel(app) {

    // ==================== 偏好（持久化） ====================
    val prefs = Prefs(app)

    // 媒体磁盘缓存（LRU）；上限为 0 时不淘汰
    private val cacheLimitMb = prefs.mediaCacheMb()
    /**
     * Lazy, so the cache directory and its database are opened only on first access; the code here
     * touches it only when the limit is above 0.
     */
    private val mediaCache by lazy {
        SimpleCache(
            prefs.mediaCacheDir(),
            if (cacheLimitMb > 0) LeastRecentlyUsedCacheEvictor(cacheLimitMb * 1048576L) else NoOpCacheEvictor(),
            StandaloneDatabaseProvider(app)
        )
    }

    private val httpFactory by lazy {
        DefaultHttpDataSource.Factory()
    }
    // 上限大于 0 时才挂磁盘缓存；缓存出错时直接走网络
    private val cacheDataSourceFactory by lazy {
        CacheDataSource.Factory().apply {
            if (cacheLimitMb > 0) {
                setCache(mediaCache)
            }
            setUpstreamDataSourceFactory(DefaultDataSource.Factory(app, httpFactory))
            // With this flag, a cache read failure makes the request continue from upstream
            // instead of failing playback.
            setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
        }
    }

    // 绕过磁盘缓存的纯网络 DataSource
    private val directDataSourceFactory by lazy { DefaultDataSource.Factory(app, httpFactory) }

    // 缓冲：至少 30 秒、至多 120 秒；起播等 5 秒，卡顿后恢复等 10 秒；优先按时长判断
    private val loadControl = DefaultLoadControl.Builder()
        .setBufferDurationsMs(
            30_000,    // min
            120_000,   // max
            5_000,     // playback
            10_000     // rebuffer
        )
        .setPrioritizeTimeOverSizeThresholds(true)
        .build()

    val player: ExoPlayer = ExoPlayer.Builder(app)
        .setLoadControl(loadControl)
        .setRenderersFactory(
            DefaultRenderersFactory(app)
                .setEnableAudioFloatOutput(false)
                .setEnableDecoderFallback(true)
        )
        .setMediaSourceFactory(
            z1.m_2(
                cacheDataSourceFactory,
                DefaultExtractorsFactory()
            )
        )
        .build()
        .also { PlayerHolder.setPlayer(it) }

    // 按 "源key:歌曲id" 记下播放卡死后降到的档位
    private val hiResIncompatible = HashMap<String, QualityTier>()

    // ==================== 状态（Compose Snapshot：改值自动引发重组） ====================
    val main = Handler(Looper.getMainLooper())

    // 偏好类
    var playMode by mutableStateOf(prefs.playMode()); private set

    // 页面
    var screen by mutableStateOf(Screen.HOME); private set
    private var playerReturn = Screen.HOME
    private var platformLoginReturn = Screen.SETTINGS

    // 搜索
    var query by mutableStateOf("")
    var results by mutableStateOf<List<Song>>(emptyList()); private set
    var searching by mutableStateOf(false); private set

    // 滚动分页
    var loadingMore by mutableStateOf(false); private set
    var hasMore by mutableStateOf(false); private set
    var pageNo by mutableStateOf(0); private set
    var searched by mutableStateOf(false); private set
    var suggestions by mutableStateOf<List<String>>(emptyList()); private set
    var suggesting by mutableStateOf(false); private set
    var showSuggest by mutableStateOf(false); private set

    // 热搜
    var hotTitle by mutableStateOf(""); private set
    var hotWords by mutableStateOf<List<String>>(emptyList()); private set
    var hotSongs by mutableStateOf<List<Song>>(emptyList()); private set
    var hotLoading by mutableStateOf(false); private set
    private val hotCache = HashMap<String, HotData>()

    // 推荐
    private var homeTabIndex by mutableStateOf(0)
    var recTitle by mutableStateOf(""); private set
    var recPlaylists by mutableStateOf<List<Any>>(emptyList()); private set
    var recSongs by mutableStateOf<List<Song>>(emptyList()); private set
    var recLoading by mutableStateOf(false); private set
    private val recCache = HashMap<String, RecommendData>()

    // 详情页当前歌单
    var activePlaylist by mutableStateOf<Any?>(null); private set
    var playlistSongs by mutableStateOf<List<Song>>(emptyList()); private set
    var playlistLoading by mutableStateOf(false); private set

    // ==================== 播放 ====================
    var current by mutableStateOf<Song?>(null); private set
    var queue by mutableStateOf<List<Song>>(emptyList()); private set
    var preparing by mutableStateOf(false); private set
    var prepareProgress by mutableStateOf(0f);  private set
    var prepareStatus by mutableStateOf("");   private set
    var isPlaying by mutableStateOf(false)
    @Volatile
    private var playBeginAt = 0L    // 本轮开始播放的时刻（elapsedRealtime）
    @Volatile
    private var playbackGen = 0     // 播放轮次；监视协程据此识别新一轮播放并重置卡顿状态
    var position by mutableStateOf(0L); private set
    /**
     * elapsedRealtime at which position was last sampled, set together with position on each poll.
     */
    var positionStamp by mutableLongStateOf(0L); private set
    var duration by mutableStateOf(0L)
    var playingSource by mutableStateOf<MusicSource?>(null); private set
    var playingQuality by mutableStateOf(""); private set

    // 歌词
    var lyrics by mutableStateOf<List<Any>>(emptyList()); private set
    var lyricLoading by mutableStateOf(false); private set

    // 账号 / 收藏
    var user by mutableStateOf<Any?>(null); private set
    var favorites by mutableStateOf<List<Song>>(emptyList()); private set
    var favLoading by mutableStateOf(false); private set
    private val favoriteKeys = v_2<String, Boolean>()
    private val platformFavoriteKeys = v_2<String, Boolean>()
    var favTargetSong by mutableStateOf<Song?>(null); private set
    var accountBusy by mutableStateOf(false); private set
    var profileBusy by mutableStateOf(false); private set
    var settingsScroll by mutableStateOf(0); private set

    // 平台登录
    var platformSessions by mutableStateOf<Map<MusicSource, Any>>(emptyMap()); private set
    var platformLoginSource by mutableStateOf<MusicSource?>(null); private set
    var kgQr by mutableStateOf<String?>(null); private set
    var kgQrStatus by mutableStateOf(1); private set
    var kgQrBusy by mutableStateOf(false); private set
    var kgPhone by mutableStateOf(""); private set
    var kgCodeSent by mutableStateOf(false); private set
    var kgCountdown by mutableStateOf(0); private set
    var kgLoginBusy by mutableStateOf(false); private set
    var kgLoginTip by mutableStateOf(""); private set
    var kgVerifyUrl by mutableStateOf<String?>(null); private set
    var kgAccounts by mutableStateOf<List<Any>>(emptyList()); private set
    var ckImportSource by mutableStateOf<MusicSource?>(null); private set

    // 平台歌单库
    var platformLibSource by mutableStateOf<MusicSource?>(null); private set
    var platformPlaylists by mutableStateOf<List<Any>>(emptyList()); private set
    var platformLibLoading by mutableStateOf(false); private set
    var platformLibError by mutableStateOf<String?>(null); private set
    var qqFavDirs by mutableStateOf<List<Any>>(emptyList()); private set
    var qqFavDirId by mutableStateOf(201L); private set
    var qqFavDirsLoading by mutableStateOf(false); private set

    // 下载 / 更新
    var downloading by mutableStateOf(false); private set
    var downloadProgress by mutableFloatStateOf(0f); private set
    var downloadLabel by mutableStateOf(""); private set
    var updateInfo by mutableStateOf<Any?>(null); private set
    var updateChecking by mutableStateOf(false); private set
    var updateDialog by mutableStateOf(false); private set
    var updateDismissedCode by mutableStateOf(0); private set
    var updateDialogCurrent by mutableStateOf(false); private set

    private val artClient = OkHttpClient.Builder()
        .connectTimeout(8L, TimeUnit.SECONDS)
        .readTimeout(12L, TimeUnit.SECONDS)
        .build()
    private var lastLyricIdx = -2

    // 提示
    var error by mutableStateOf<String?>(null); private set
    var toast by mutableStateOf<String?>(null); private set
    var qqCkWarning by mutableStateOf<String?>(null); private set

    private var queueAnchor = -1
    private var progressJob: Job

    init {
        DebugLog.enabled = prefs.debugLog
        platformSessions = PlatformStore.loadAll(app)
        syncQqCookie()
        checkQqCookie(true)
        preloadFavoriteStates()

        // 系统媒体会话 / 通知栏回调，统一切回主线程处理
        NowPlaying.onPlay = { main.post { player.play() } }
        NowPlaying.onPause = { main.post { player.pause() } }
        NowPlaying.onToggle = { main.post { if (player.isPlaying) player.pause() else player.play() } }
        NowPlaying.onNext = { main.post { playNext() } }
        NowPlaying.onPrev = { main.post { playPrev() } }
        NowPlaying.onSeek = { ms: Long -> main.post { seekTo(ms) } }
        NowPlaying.onFavorite = { main.post { current?.let { toggleFavoriteFromSession(it) } } }
        NowPlaying.onSetRating = { favorite: Boolean ->
            main.post {
                val song = current ?: return@post
                // Toggle only when the requested rating differs from the current state, so
                // repeating the same rating is a no-op.
                if (isFavorite(song) != favorite) {
                    toggleFavoriteFromSession(song)
                }
            }
        }
        NowPlaying.onClose = { main.post { player.pause() } }

        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                DebugLog.i(
                    "PLAYBUF",
                    "状态变化 state=${stateName(state)} pos=${player.currentPosition}ms buffered=${player.bufferedPosition}ms loading=${player.isLoading}"
                )
                if (state == Player.STATE_READY) {
                    // The duration can be negative when unknown, so it is clamped to 0 before
                    // being published to the session.
                    duration = player.duration.coerceAtLeast(0L)
                    NowPlaying.durationMs = duration
                    if (NowPlaying.active) {
                        PlaybackService.push(getApplication<Application>())
                    }
                }
                if (state == Player.STATE_ENDED && prefs.autoNext) {
                    when (playMode) {
                        PlayMode.SINGLE -> {
                            // SINGLE repeats by seeking to 0 and playing again on STATE_ENDED.
                            // This only happens when autoNext is on; otherwise playback stays
                            // ended.
                            player.seekTo(0L)
                            player.play()
                        }
                        else -> playNext()
                    }
                }
            }

            override fun onPlayerError(err: PlaybackException) {
                val code = err.errorCode
                // 解析失败 / HTTP 状态错误 / IO 错误时先尝试降一档重播
                val retryable = code == 3003 || code == 3001 || code == 2004 || err.cause is IOException
                // getOrNull yields null at the lowest tier (ordinal 0). The error then falls
                // through to the failure message instead of retrying forever.
                val lower = QualityTier.entries.getOrNull(playbackTier.ordinal - 1)
                val song = current
                if (retryable && lower != null && song != null) {
                    DebugLog.w(
                        "PLAY",
                        "源错误 ${err.errorCodeName}($code) src=${song.source.key} tier=$playbackTier 降级→${lower.label} | ${DebugLog.stack(err)}"
                    )
                    // Return here so no error is shown; the retry runs asynchronously, and a
                    // further failure re-enters this listener one tier lower.
                    viewModelScope.launch { reloadWithTier(song, lower) }
                    return
                }
                error = "播放失败：" + err.errorCodeName
                preparing = false
                isPlaying = false
                DebugLog.e(
                    "PLAY",
                    "onPlayerError code=$code name=${err.errorCodeName} msg=${err.message} src=${song?.source?.key} | ${DebugLog.stack(err)}"
                )
            }

            override fun onIsPlayingChanged(playing: Boolean) {
                isPlaying = playing
                NowPlaying.isPlaying = playing
                current?.let { song ->
                    prefs.saveLastPlayback(song, queue, player.currentPosition.coerceAtLeast(0L))
                }
                if (NowPlaying.active) {
                    PlaybackService.push(getApplication<Application>())
                }
            }
        })

        // 进度轮询 + 卡顿监视（每 120ms）
        var saveTick = 0
        var lastBufLogAt = 0L
        var lastMovedAt = SystemClock.elapsedRealtime()
        var lastSeenPos = -1L
        var autoResumeCount = 0
        var lastAutoResumeAt = 0L
        var watchedGen = -1
        var downgradeDone = false
        // Launched in viewModelScope, so the loop is cancelled when the ViewModel is cleared;
        // isActive ends it at the next check.
        progressJob = viewModelScope.launch {
            while (isActive) {
                val now = SystemClock.elapsedRealtime()
                val gen = playbackGen
                // A new playbackGen resets all stall state, so nudge counts and the one-shot
                // downgrade from the previous song do not carry over.
                if (gen != watchedGen) {
                    watchedGen = gen
                    lastMovedAt = now
                    lastSeenPos = -1L
                    autoResumeCount = 0
                    downgradeDone = false
                }
                if (player.mediaItemCount > 0) {
                    position = player.currentPosition.coerceAtLeast(0L)
                    positionStamp = now
                    // Duration is updated only when known and positive, so a temporarily unknown
                    // value does not wipe the last good one.
                    if (player.duration > 0L) {
                        duration = player.duration
                    }
                    NowPlaying.positionMs = position
                    syncBluetoothLyric()
                    // 约每 40 次轮询保存一次续播点
                    if (++saveTick >= 40) {
                        saveTick = 0
                        current?.let { prefs.saveLastPlayback(it, queue, position) }
                    }
                    val state = player.playbackState
                    val buffered = player.bufferedPosition
                    // The buffered position can briefly sit behind the playhead after a seek.
                    // Clamping to 0 keeps "ahead" from going negative in the stall checks.
                    val ahead = (buffered - position).coerceAtLeast(0L)
                    val loading = player.isLoading
                    val sinceBegin = now - playBeginAt
                    // Progress counts as movement only after a 200 ms advance. At the 120 ms poll
                    // rate, normal playback moves the marker about every second poll; an advance
                    // smaller than 200 ms never updates it, so the freeze timer keeps growing.
                    if (lastSeenPos < 0L || position >= lastSeenPos + 200) {
                        lastSeenPos = position
                        lastMovedAt = now
                    }
                    val frozen = now - lastMovedAt
                    if (now - lastBufLogAt >= 3000L) {
                        lastBufLogAt = now
                        DebugLog.i(
                            "PLAYBUF",
                            "pos=${position}ms buffered=${buffered}ms ahead=${ahead}ms state=${stateName(state)} loading=$loading playWhenReady=${player.playWhenReady} isPlaying=${player.isPlaying} tier=$playbackTier src=${current?.source?.key} frozen=${frozen}ms"
                        )
                    }
                    // 想播却不动：缓冲够则降档重播，缓冲不够则轻推 seek（最多 3 次）
                    if (player.playWhenReady && !player.isPlaying && sinceBegin > 6000L && frozen > 4000L) {
                        // At least 6 s since the round began, which is beyond the 5 s start
                        // buffer, and at least 4 s without progress while playback is wanted.
                        if (ahead > 5000L && !downgradeDone && current != null && current!!.source != MusicSource.LOCAL) {
                            val lower = QualityTier.entries.getOrNull(playbackTier.ordinal - 1)
                            if (lower != null) {
                                downgradeDone = true
                                val song = current!!
                                val resumeAt = position
                                // The fallback tier is recorded under "source key:song id" before
                                // reloading. The reload resumes at the frozen position, not from
                                // the start.
                                hiResIncompatible[song.source.key + ":" + song.id] = lower
                                DebugLog.w(
                                    "PLAYBUF",
                                    "缓冲充足但进度冻结 pos=${position}ms ahead=${ahead}ms frozen=${frozen}ms → 疑似高解析音频输出不兼容，自动降档 ${playbackTier.label}→${lower.label}"
                                )
                                toast = "本机不支持该高解析音质直出，已自动切到「${lower.label}」"
                                viewModelScope.launch { reloadWithTier(song, lower, resumeAt) }
                            }
                        } else if (ahead <= 5000L && now - lastAutoResumeAt > 4000L && autoResumeCount < 3) {
                            autoResumeCount++
                            lastAutoResumeAt = now
                            lastMovedAt = now
                            DebugLog.w(
                                "PLAYBUF",
                                "缓冲耗尽停滞 pos=${position}ms buffered=${buffered}ms ahead=${ahead}ms state=${stateName(state)} loading=$loading → 轻推 seek 重新 Range（第 $autoResumeCount 次）"
                            )
                            // Seeking 1 ms past the current position makes the player drop and
                            // re-request the stream from here while leaving the audible position
                            // essentially unchanged.
                            player.seekTo(position + 1L)
                        }
                    }
                }
                delay(120L)
            }
        }

        restoreLastPlayback()
        user = prefs.cachedUser()
        if (user != null) {
            refreshSession()
        }
        val lastUpdateCheck = prefs.lastUpdateCheck()
        // `&&` binds tighter than `||`. A check runs whenever the stored notes code differs from
        // 53, or when auto-check is on and more than 86,400,000 ms (24 h) have passed since the
        // last check.
        if (prefs.seenNotesCode() != 53 ||
            prefs.autoCheckUpdate && System.currentTimeMillis() - lastUpdateCheck > 86400000L
        ) {
            checkUpdate(true)
        }
    }

    /**
     * Tiers step down one ordinal per retry, starting from LOSSLESS.
     */
    var playbackTier = QualityTier.LOSSLESS

    var menuSong by mutableStateOf<Song?>(null); private set

    // 本地音乐
    var localSongs by mutableStateOf<List<Song>>(emptyList()); private set
    var localLoading by mutableStateOf(false); private set
    var localBlocked by mutableStateOf<List<Any>>(emptyList()); private set

}
