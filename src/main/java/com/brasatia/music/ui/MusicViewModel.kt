package com.brasatia.music.ui

import android.app.Application
import android.database.Cursor
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.webkit.CookieManager
import android.webkit.WebStorage
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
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
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.extractor.DefaultExtractorsFactory
import com.brasatia.music.data.AccountApi
import com.brasatia.music.data.Api
import com.brasatia.music.data.AuthResult
import com.brasatia.music.data.BlockedLocalSong
import com.brasatia.music.data.DebugLog
import com.brasatia.music.data.DownloadRecord
import com.brasatia.music.data.Downloader
import com.brasatia.music.data.HotData
import com.brasatia.music.data.KgAuth
import com.brasatia.music.data.LocalMusic
import com.brasatia.music.data.LocalScan
import com.brasatia.music.data.LyricLine
import com.brasatia.music.data.LyricMode
import com.brasatia.music.data.Lyrics
import com.brasatia.music.data.MusicSource
import com.brasatia.music.data.PlatformApi
import com.brasatia.music.data.PlatformSession
import com.brasatia.music.data.PlatformStore
import com.brasatia.music.data.PlayMode
import com.brasatia.music.data.Playlist
import com.brasatia.music.data.Prefs
import com.brasatia.music.data.QualityTier
import com.brasatia.music.data.RecommendData
import com.brasatia.music.data.Song
import com.brasatia.music.data.StreamInfo
import com.brasatia.music.data.TagWriter
import com.brasatia.music.data.UpdateApi
import com.brasatia.music.data.XhUser
import com.brasatia.music.playback.LyricBroadcast
import com.brasatia.music.playback.MediaMeta
import com.brasatia.music.playback.NowPlaying
import com.brasatia.music.playback.PlaybackService
import com.brasatia.music.playback.PlayerHolder
import java.io.File
import java.io.IOException
import java.net.URI
import java.net.URLDecoder
import java.util.HashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import androidx.media3.exoplayer.source.ProgressiveMediaSource

class MusicViewModel(application: Application) : AndroidViewModel(application) {
    private val app: Application get() = getApplication()

    /**
     * Work posted here runs on the main thread, where the Compose state fields below are written.
     */
    internal val main = Handler(Looper.getMainLooper())

    val prefs = Prefs(application)

    // 播放缓存（容量可配置）
    private val cacheLimitMb = 0
    /**
     * The mediaCache, httpFactory and cacheDataSourceFactory delegates must stay declared above
     * player. Its eager initializer reads cacheDataSourceFactory, and a delegate declared later
     * would still be null at that point. That read also makes all three lazies resolve while the
     * ViewModel is being constructed.
     */
    private val mediaCache by lazy {
        // With cacheLimitMb at 0, this always passes CACHE_LIMIT_BYTES and 0L. A positive value is
        // megabytes, so 512 gives 512 × 1024 × 1024 = 536,870,912 bytes.
        MusicMediaCache.get(
            prefs.mediaCacheDir(),
            if (cacheLimitMb > 0) MusicMediaCache.MAX_PART_BYTES
            else MusicMediaCache.CACHE_LIMIT_BYTES,
            if (cacheLimitMb > 0) cacheLimitMb.toLong() * 1024 * 1024 else 0L,
        )
    }
    /**
     * This factory is shared by the cached and uncached paths, so both use these timeouts and
     * redirect rules.
     */
    internal val httpFactory by lazy {
        // Connect and read each time out after 15 s. Cross-protocol redirects let a link that
        // redirects between http and https still load, which this factory refuses by default.
        DefaultHttpDataSource.Factory()
            .setConnectTimeoutMs(15_000)
            .setReadTimeoutMs(15_000)
            .setAllowCrossProtocolRedirects(true)
    }
    /**
     * FLAG_IGNORE_CACHE_ON_ERROR means that once a cache read fails, the rest of that request is
     * fetched from httpFactory instead of failing playback.
     */
    private val cacheDataSourceFactory by lazy {
        CacheDataSource.Factory()
            .setCache(mediaCache)
            .setUpstreamDataSourceFactory(DefaultDataSource.Factory(app, httpFactory))
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
    }

    // 直链首播用：不经缓存
    private val directDataSourceFactory by lazy {
        // Non-http URIs such as file or content are served by DefaultDataSource itself. Only
        // http(s) goes through httpFactory.
        DefaultDataSource.Factory(application, httpFactory)
    }

    /**
     * Per the labels, playback may start with just 2.5 s buffered, but it needs 6 s after a stall.
     * Loading continues toward a 90 s to 180 s buffer.
     */
    private val loadControl = DefaultLoadControl.Builder()
        .setBufferDurationsMs(
            90_000,   // minBufferMs
            180_000,  // maxBufferMs
            2_500,    // bufferForPlaybackMs（起播门槛）
            6_000,    // bufferForPlaybackAfterRebufferMs
        )
        .build()

    /**
     * By default every media item is read through the cache path. The uncached factory is a
     * separate route.
     */
    val player: ExoPlayer = ExoPlayer.Builder(app)
        .setLoadControl(loadControl)
        .setRenderersFactory(
            DefaultRenderersFactory(app)
                .setEnableAudioFloatOutput(false)
                .setEnableDecoderFallback(true)
        )
        .setMediaSourceFactory(
            DefaultMediaSourceFactory(
                cacheDataSourceFactory,
                DefaultExtractorsFactory()
            )
        )
        .build()
        .also { PlayerHolder.setPlayer(it) }

    // 不兼容 Hi-Res 播放的曲目 → 可用档位
    private val hiResIncompatible = HashMap<String, QualityTier>()

    // 封面图片请求用的客户端
    private val artClient = OkHttpClient.Builder()
        .connectTimeout(8L, TimeUnit.SECONDS)
        .readTimeout(12L, TimeUnit.SECONDS)
        .build()

    // 后台任务与进度
    private var hotJob: Job? = null
    private var suggestJob: Job? = null
    private var lyricJob: Job? = null
    private var kgQrJob: Job? = null
    private var kgCountdownJob: Job? = null
    private var localScanJob: Job? = null
    private var playJob: Job? = null
    private var progressJob: Job? = null
    private var updateDialogManual = false
    private var queueAnchor = -1
    private var playSeq = 0L
    // 当前曲目开始播放的时间
    @Volatile private var playBeginAt = 0L
    // 播放世代号：每次换曲递增，旧的异步回调据此判断自己是否过期
    @Volatile private var playbackGen = 0
    private var lastLyricIdx = -1
    var playbackTier = QualityTier.LOSSLESS

    // UI状态
    var screen: Screen by mutableStateOf(Screen.HOME)
    private var playerReturn = Screen.HOME
    private var platformLoginReturn: Screen = Screen.SETTINGS
    var query by mutableStateOf("")
    var results: List<Song> by mutableStateOf(emptyList())
    var searching by mutableStateOf(false)
    var loadingMore: Boolean by mutableStateOf(false)
    var hasMore: Boolean by mutableStateOf(true)
    private var pageNo: Int by mutableStateOf(1)
    var searched by mutableStateOf(false)
    var suggestions by mutableStateOf<List<Api.Suggest>>(emptyList())
    var suggesting by mutableStateOf(false)
    var showSuggest by mutableStateOf(false)
    var hotTitle: String by mutableStateOf("")
    var hotWords by mutableStateOf(emptyList<String>())
    var hotSongs: List<Song> by mutableStateOf(emptyList())
    var hotLoading by mutableStateOf(false)
    /**
     * This is a plain HashMap, so reads and writes need to stay on one thread, like recCache
     * below.
     */
    internal val hotCache = java.util.HashMap<String, HotData>()
    var homeTabIndex: Int by mutableStateOf(0)

    // 首页推荐
    var recTitle: String by mutableStateOf("")
    var recPlaylists: List<Playlist> by mutableStateOf(emptyList())
    var recSongs: List<Song> by mutableStateOf(emptyList())
    var recLoading by mutableStateOf(false)
    internal val recCache = java.util.HashMap<String, RecommendData>()

    // 当前歌单内具体歌曲列表（大分类→列表→歌曲列表→播放）
    var activePlaylist: Playlist? by mutableStateOf(null)
    var playlistSongs: List<Song> by mutableStateOf(emptyList())
    var playlistLoading by mutableStateOf(false)

    // 当前播放
    var current: Song? by mutableStateOf(null)
    var queue: List<Song> by mutableStateOf(emptyList())
    var preparing by mutableStateOf(false)
    var prepareProgress by mutableStateOf(0f)
    var prepareStatus by mutableStateOf("")
    var isPlaying by mutableStateOf(false)
    var position by mutableStateOf(0L)
    /** 最近一次「位置」采样的墙钟时间。 */
    var positionStamp by mutableLongStateOf(0L)
    var duration by mutableStateOf(0L)
    var playingSource by mutableStateOf<MusicSource?>(null)
    var playingQuality by mutableStateOf("")
    var lyrics: List<LyricLine> by mutableStateOf(emptyList())
    var lyricLoading: Boolean by mutableStateOf(false)

    // 播放顺序
    var playMode: PlayMode by mutableStateOf(prefs.playMode())

    // ── 账号 ──
    var user by mutableStateOf<XhUser?>(null)
    var accountBusy: Boolean by mutableStateOf(false)
    var profileBusy by mutableStateOf(false)
    var settingsScroll by mutableStateOf(0)

    // ── 收藏 ──
    var favorites: List<Song> by mutableStateOf(emptyList())
    var favLoading: Boolean by mutableStateOf(false)
    val favoriteKeys = mutableStateMapOf<String, Boolean>()  // songKey 集合
    val platformFavoriteKeys = mutableStateMapOf<String, Boolean>()
    var favTargetSong: Song? by mutableStateOf(null)

    // ── 平台登录 ──
    var platformSessions by mutableStateOf<Map<MusicSource, PlatformSession>>(emptyMap())
    var platformLoginSource: MusicSource? by mutableStateOf(null) // 当前在登录页签的平台
    var ckImportSource: MusicSource? by mutableStateOf(null)

    // ── 酷狗登录状态 ──
    var kgQr: PlatformApi.KgQr? by mutableStateOf(null)
    var kgQrStatus: Int by mutableStateOf(1)
    var kgQrBusy: Boolean by mutableStateOf(false)
    var kgPhone: String by mutableStateOf("")
    var kgCodeSent: Boolean by mutableStateOf(false)
    var kgCountdown: Int by mutableStateOf(0)
    var kgLoginBusy: Boolean by mutableStateOf(false)
    var kgLoginTip: String by mutableStateOf("")
    var kgVerifyUrl: String? by mutableStateOf(null)   // 风控验证链接（非空 = 需在浏览器完成验证）
    var kgAccounts: List<KgAuth.Account> by mutableStateOf(emptyList())

    // ── 平台歌单导入 面板状态 ──
    var platformLibSource: MusicSource? by mutableStateOf(null)
    var platformPlaylists: List<PlatformApi.UserPlaylist> by mutableStateOf(emptyList())
    var platformLibLoading: Boolean by mutableStateOf(false)
    var platformLibError: String? by mutableStateOf(null) // 非 null 时替换列表区
    var qqFavDirs by mutableStateOf<List<PlatformApi.QqDir>>(emptyList())
    var qqFavDirId: Long by mutableStateOf(201L)
    var qqFavDirsLoading: Boolean by mutableStateOf(false)

    // ── 下载 ──
    var downloading: Boolean by mutableStateOf(false)
    var downloadProgress: Float by mutableFloatStateOf(0f)
    var downloadLabel: String by mutableStateOf("")

    // ── 更新 ──
    var updateInfo: UpdateApi.Info? by mutableStateOf(null)
    var updateChecking: Boolean by mutableStateOf(false)
    var updateDialog by mutableStateOf(false)
    var updateDismissedCode: Int by mutableStateOf(0)
    var updateDialogCurrent: Boolean by mutableStateOf(false)

    // ── 提示 ──
    var error: String? by mutableStateOf(null)
    var toast: String? by mutableStateOf(null)
    var qqCkWarning: String? by mutableStateOf(null)

    var menuSong: Song? by mutableStateOf(null)

    // ── 本地歌曲 ──
    var localSongs: List<Song> by mutableStateOf(emptyList()) // 扫描出的本地音频
    var localLoading: Boolean by mutableStateOf(false)
    var localBlocked: List<BlockedLocalSong> by mutableStateOf(emptyList())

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
                val retryable = code == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED || code == PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED ||
                    code == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS || err.cause is IOException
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



    /** 依次清理指定平台的网页版登录态。 */
    private fun clearWebLogin(source: MusicSource) {
        // Any failure, such as WebView being unavailable, is only logged, so logout goes on
        // without the web cleanup.
        runCatching {
            val cookieManager = CookieManager.getInstance()
            val urls = when (source) {
                MusicSource.KG -> listOf("https://www.kugou.com/", "https://m.kugou.com/", "https://login-user.kugou.com/")
                MusicSource.QQ -> listOf("https://y.qq.com/", "https://c.y.qq.com/", "https://u.y.qq.com/", "https://music.qq.com/", "https://ptlogin2.qq.com/", "https://graph.qq.com/", "https://qq.com/")
                else -> listOf("https://music.163.com/", "https://interface.music.163.com/", "https://163.com/")
            }
            urls.forEach { url ->
                val cookies = runCatching { cookieManager.getCookie(url).orEmpty() }.getOrDefault("")
                cookies.split(";").forEach { cookie ->
                    val name = cookie.substringBefore("=").trim()
                    // getCookie yields only name=value pairs, so each name is overwritten with an
                    // empty cookie that has already expired.
                    if (name.isNotEmpty()) cookieManager.setCookie(url, "$name=; Max-Age=0; Path=/")
                }
            }
            // Writes the removals to storage now instead of waiting for the next automatic flush.
            cookieManager.flush()
            // Clears web storage for every origin, not just the hosts of this source.
            WebStorage.getInstance().deleteAllData()
            DebugLog.raw("KGCK", "logoutPlatform 已清理 $source 的网页登录态")
        }.onFailure { DebugLog.w("KGCK", "清理网页登录态失败：${it.message}") }
    }

    private fun extractMid(songOrUrl: String): String? {
        val text = songOrUrl.trim()
        if (text.isEmpty()) return null
        // A play_detail id wins; otherwise the first run of four or more digits is taken. For
        // example, "x/play_detail/123" gives "123", "id 98765" gives "98765", and "ab12" gives
        // null.
        val match = Regex("play_detail/(\\d+)").find(text) ?: Regex("(\\d{4,})").find(text) ?: return null
        return match.groupValues[1]
    }

    private fun loadArtwork(url: String) {
        if (url.isBlank()) return
        viewModelScope.launch(Dispatchers.IO) {
            val bitmap = runCatching {
                val request = Request.Builder().url(url).header("User-Agent", "BrasatiaMusic").build()
                artClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) return@runCatching null
                    val bytes = response.body?.bytes() ?: return@runCatching null
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                }
            }.getOrNull() ?: return@launch
            NowPlaying.artwork = bitmap
            // 封面是异步到达的；正在后台播放时重新推一次，刷新通知/锁屏的封面
            if (NowPlaying.active) PlaybackService.push(getApplication())
        }
    }

    /** 从酷狗登录 Cookie 中解析 NickName。 */
    fun nicknameFromCookie(source: MusicSource, cookie: String): String = when (source) {
        MusicSource.KG -> {
            val key = "NickName="
            // For example, "a=1; NickName=Tom%20Li; b=2" gives "Tom Li". Without the key, the
            // result is empty.
            val start = cookie.indexOf(key).takeIf { it >= 0 }?.plus(key.length) ?: return ""
            val raw = cookie.substring(start).substringBefore(';')
            // A malformed percent escape makes decode throw, so the raw text is kept.
            runCatching { java.net.URLDecoder.decode(raw, "UTF-8") }.getOrDefault(raw)
        }
        else -> ""
    }

    // Reads a column as text; empty when the read fails or the value is null.
    private fun str(cursor: Cursor, index: Int): String =
        runCatching { cursor.getString(index) }.getOrDefault("") ?: ""

    // =================== 取链（音质降级 + 跨源兜底） ===================

    /**
     * 取链：先按 (原源, 当前音质) 降级重试，
     * 原源全失败且开启 autoFallback，再由 其他三源按名+歌手匹配搜同一首、在候选源内按完整链降级取链。
     * 返回 (实际使用的歌曲, 流信息)：实际歌曲可能来自其他源。
     * 每次尝试前检查 isActive，用户切歌即放弃。
     */
    suspend fun resolveWithFallback(
        orig: Song,
        initQ: QualityTier,
        isActive: () -> Boolean
    ): Pair<Song, StreamInfo> {
        val chain = tierFallbackChain(initQ)
        var lastErr: Exception? = null
        // 先反复降级自己原源（即便 autoFallback=false 也得走完这一步）
        for (q in chain) {
            // 切歌放弃
            if (!isActive()) throw CancellationException("切换歌曲，放弃取链")
            try {
                DebugLog.i("RESOLVE", "取链尝试 ${orig.source.key} tier=$q")
                val info = Api.resolveStream(orig, q)
                DebugLog.i("RESOLVE", "取链成功 ${orig.source.key} tier=$q 音质=${info.quality} fmt=${info.format} enc=${info.encrypted} ekeyLen=${info.ekey.length} keyLen=${info.key.length}")
                return orig to info
            } catch (e: CancellationException) {
                throw e  // 切歌放弃：直接向外抛
            } catch (e: Exception) {
                lastErr = e
                DebugLog.e("RESOLVE", "取链失败 ${orig.source.key} tier=$q: ${e.message}")
            }
        }
        if (!prefs.autoFallback) throw lastErr ?: Exception("播放链接获取失败")
        // 跨三源兜底（autoFallback=true）：每个候选源内也按完整链降级
        for (s in listOf(MusicSource.QS, MusicSource.WY, MusicSource.KG, MusicSource.KW).filter { it != orig.source }) {
            if (!isActive()) throw CancellationException("切换歌曲，放弃兜底")
            try {
                // 在主线程提示正在切换音源
                withMain { if (isActive()) toast = "全部音质失败，切换到 ${s.key} 试图播放" }
                val (cands, _) = Api.search(s, "${orig.name} ${orig.artist}", 1)
                // 跨源匹配：歌名双向包含/相等 + 歌手宽松（只比较字母和数字）
                val n = normSongName(orig.name); val a = orig.artist.filter { it.isLetterOrDigit() }.take(4)
                val m = cands.firstOrNull { c ->
                    val cn = normSongName(c.name); val ca = c.artist.filter { it.isLetterOrDigit() }
                    // A normalized name under 2 characters is rejected, because the two-way
                    // contains check would let it match almost any candidate.
                    val nameOk = n.length >= 2 && (cn.contains(n) || n.contains(cn) || cn == n)
                    val artOk = a.isBlank() || ca.contains(a, ignoreCase = true) ||
                        orig.artist.filter { it.isLetterOrDigit() }.contains(ca.take(4), ignoreCase = true)
                    nameOk && artOk
                } ?: continue
                var tierErr: Exception? = null
                for (q in chain) {
                    if (!isActive()) throw CancellationException("切换歌曲，放弃兜底")
                    try { return m to Api.resolveStream(m, q) }
                    catch (e: CancellationException) { throw e }
                    catch (e: Exception) { tierErr = e }
                }
                // Search or matching failures go to the outer catch and never replace lastErr, so
                // the final error may come from the original source.
                lastErr = tierErr ?: lastErr  // 该兜底源各音质都不行：记下最后的错误
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                continue
            }
        }
        throw lastErr ?: Exception("播放链接获取失败")
    }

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

    internal fun start(song: Song, startPos: Long = 0L, tier: QualityTier = prefs.quality) {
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
        val myPlaySeq = ++playSeq
        playbackTier = effectiveTier
        current = song
        // With an empty queue the anchor is looked up in results. It is -1 when the song is in
        // neither list.
        queueAnchor = (if (queue.isEmpty()) results else queue).indexOfFirst { it.id == song.id && it.source == song.source }
        // 记住本轮播放，冷启动后可恢复到歌曲和当时进度。
        prefs.saveLastPlayback(song, queue, startPos)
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
        NowPlaying.lyricsText = ""

        lyricJob = viewModelScope.launch {
            lyricLoading = true
            val fetchedLyrics = runCatching { Api.getLyric(song) }.getOrElse { emptyList() }
            // Stop here if a newer start has replaced myPlaySeq, so late lyrics never land on the
            // next song.
            if (!startAlive(myPlaySeq)) return@launch
            lyrics = fetchedLyrics
            lyricLoading = false
            // 歌词到达即同步到 NowPlaying 与蓝牙歌词
            NowPlaying.lyricsText = Lyrics.toLrc(fetchedLyrics)
            // -2 matches neither the reset value -1 nor any real line index, so the next sync
            // cannot treat the line as already sent.
            lastLyricIdx = -2
            syncBluetoothLyric()
            if (NowPlaying.active) PlaybackService.push(getApplication())
        }
        playJob = viewModelScope.launch {
            startPlayback(myPlaySeq, song, effectiveTier, this@MusicViewModel, startPos)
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
                ProgressiveMediaSource.Factory(directDataSourceFactory, DefaultExtractorsFactory()).createMediaSource(mediaItem)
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

    /** 降档重播：出错时从头重试，卡死时保持进度。 */
    internal suspend fun reloadWithTier(song: Song, tier: QualityTier, resumeAt: Long = 0L) {
        if (resumeAt > 0L) ResumeKeepPosition(this, song, resumeAt, tier).run()
        else OnPlayerErrorRetry(this, song, tier).run()
    }

    internal suspend fun withMain(block: () -> Unit) = withContext(Dispatchers.Main) { block() }

    private fun stateName(state: Int) = when (state) {
        Player.STATE_IDLE -> "IDLE"
        Player.STATE_BUFFERING -> "BUFFERING"
        Player.STATE_READY -> "READY"
        Player.STATE_ENDED -> "ENDED"
        else -> "UNKNOWN($state)"
    }

    /**
     * Returns the tiers from the requested one back down to entries[0]. With entries [A, B, C, D]
     * and tier C it gives [C, B, A]. A tier missing from entries gives [A].
     */
    private fun tierFallbackChain(tier: QualityTier): List<QualityTier> {
        val all = QualityTier.entries
        val idx = all.indexOf(tier).coerceAtLeast(0)
        return all.subList(0, idx + 1).reversed()
    }

    /** 取消进行中的扫码登录任务。 */
    fun cancelKgQrLogin() { kgQrJob?.cancel(); kgQrJob = null; kgQr = null }

    // ── 个人资料 / 安全 ─────────────────────────────────
    suspend fun changePassword(oldPassword: String, newPassword: String): Pair<Boolean, String> {
        val token = prefs.token
        if (token.isBlank()) return false to "请先登录"
        // Reset in finally, so a failed call never leaves it set.
        profileBusy = true
        return try { true to AccountApi.changePassword(token, oldPassword, newPassword) }
        catch (ex: Exception) { false to (ex.message ?: "修改失败") }
        finally { profileBusy = false }
    }
    suspend fun confirmEmailChange(newEmail: String, code: String): Pair<Boolean, String> {
        val token = prefs.token
        if (token.isBlank()) return false to "请先登录"
        profileBusy = true
        return try { true to AccountApi.confirmEmailChange(token, newEmail, code).also {
            // Local and stored user change only after the server call succeeds; a null user stays
            // null.
            user = user?.copy(email = newEmail); prefs.updateUser(user)
        } }
        catch (ex: Exception) { false to (ex.message ?: "修改失败") }
        finally { profileBusy = false }
    }
    suspend fun clearAvatar(): Pair<Boolean, String> {
        val token = prefs.token
        if (token.isBlank()) return false to "请先登录"
        profileBusy = true
        return try { true to AccountApi.clearAvatar(token).also {
            user = user?.copy(avatar = ""); prefs.updateUser(user)
        } }
        catch (ex: Exception) { false to (ex.message ?: "清除失败") }
        finally { profileBusy = false }
    }

    // ── 媒体缓存 / 收藏 ─────────────────────
    fun clearMediaCache(): Long {
        // Read before clearing, so the caller gets the size that was freed.
        val s = prefs.cacheSize()
        runCatching {
            // Cached media is evicted only when a positive limit is set.
            if (cacheLimitMb > 0) {
                // Snapshot the keys before removing so the map is not changed while iterating;
                // each removal has its own runCatching so one failure does not stop the rest.
                for (key in mediaCache.keys.toList()) runCatching { mediaCache.removeResource(key) }
            }
        }
        prefs.clearCache()
        return s
    }

    fun favDetail(song: Song?): Pair<Boolean, Boolean> {
        song ?: return false to false
        val k = favKey(song)
        return (favoriteKeys[k] == true) to (platformFavoriteKeys[k] == true)
    }

    fun favLevel(song: Song?): FavLevel {
        val (mine, platform) = favDetail(song)
        // Exactly one of the two flags gives SINGLE.
        return if (mine && platform) FavLevel.BOTH
        else if (!mine && !platform) FavLevel.NONE else FavLevel.SINGLE
    }

    suspend fun finishPlatformLogin(source: MusicSource, capturedCookie: String): Boolean {
        if (capturedCookie.isBlank()) return false
        var cookie = capturedCookie
        // 酷狗：落盘前先补齐 Cookie 字段
        if (source == MusicSource.KG) cookie = PlatformApi.patchKgCookie(cookie)
        if (source == MusicSource.WY) {
            val hasMusicU = cookie.contains("MUSIC_U=")
            if (!hasMusicU) {
                toast = "没拿到网易云登录态（MUSIC_U），请确认已登录后重试"
                return false
            }
        }
        // 酷狗：关键字段还不全时不落盘，提示完成登录后再试，或用手动粘贴 CK
        if (source == MusicSource.KG) {
            val preKg = PlatformApi.kgCreds(cookie)
            DebugLog.raw("KGCK", "finishPlatformLogin uid=${preKg.uid} tokenLen=${preKg.token.length} mid=${preKg.mid} dfid=${preKg.dfid} complete=${preKg.complete}")
            if (!preKg.complete) {
                toast = (
                    if (preKg.uid.isNotBlank()) "已读到酷狗账号，但网页没下发 token；请完成登录后再点一次，或用「手动粘贴 CK」"
                    else "没拿到酷狗登录态（KugooID / token），请确认已登录后重试"
                )
                return false
            }
            DebugLog.i("KGCK", "字段完整，先保存，稍后用歌单读取验证")
        }
        // QQ：凭证已失效时不当成登录完成保存
        if (source == MusicSource.QQ) {
            val qqState = PlatformApi.qqValidateCookie(cookie)
            if (qqState == PlatformApi.QqCkState.EXPIRED) {
                toast = "网页抓到的 QQ 登录凭证已失效（可能是旧 Cookie），请重新登录，或用「手动粘贴 CK」导入刚复制的最新 Cookie"
                return false
            }
        }
        // 按平台跑资料端点拿 userid/昵称
        val info = when (source) {
            MusicSource.WY -> PlatformApi.wyProfile(cookie)
            MusicSource.KG -> PlatformApi.kgProfile(cookie)
            MusicSource.QS -> PlatformApi.qsProfile(cookie)
            MusicSource.QQ -> PlatformApi.qqProfile(cookie)
            else -> null
        }
        // Sources outside the when give null info, so the session is saved with blank uid and
        // dfid.
        val uid = info?.first ?: ""
        // 资料端点没拿到昵称时，从 Cookie 里认出账号
        val name = (info?.second ?: "").ifBlank { nicknameFromCookie(source, cookie) }
        val homeDfid = info?.third ?: ""
        val sess = PlatformSession(source, cookie, uid, name, homeDfid)
        // The session is persisted before the in-memory map is updated. syncQqCookie and
        // preloadFavoriteStates then read the new session.
        PlatformStore.save(getApplication<Application>(), sess)   // 落盘持久化
        platformSessions = platformSessions + (source to sess) // 内存即时可用
        syncQqCookie()
        platformLoginSource = null
        preloadFavoriteStates()
        // 酷狗：登录后的处理放到后台，不 await，不阻塞登录流程
        if (source == MusicSource.KG) {
            // Launched without waiting, so the toast and screen change below do not depend on it
            // finishing.
            viewModelScope.launch { loadKgAfterLogin(cookie) }
        }
        // Returns to the screen recorded when login started, which may be null.
        screen = platformLoginReturn
        if (screen == Screen.HOME) {
            // 回到首页时清掉平台歌单状态，当前在首页 Tab 则重新加载
            platformLibSource = null
            platformPlaylists = emptyList()
            platformLibError = null
            if (homeTabIndex == 1) loadHomeLibrary()
        }
        toast = "已登录${source.short}${if (sess.nickname.isNotBlank()) "：${sess.nickname}" else ""}"
        return true
    }

    /**
     * 手动粘贴登录：用户把登录后的 Cookie 粘贴进来。
     * @return 是否被接受（合法）；不合法时 toast 说明原因直接返回 false。
     */
    fun importCookie(source: MusicSource, raw: String): Boolean {
        if (source == MusicSource.QS) {
            toast = "汽水已停止支持登录与收藏，搜索和播放不受影响"
            return false
        }
        var cookie = PlatformApi.normalizeCookie(raw)
        // Patch before the blank and validity checks so looksValid sees the completed KG fields.
        if (source == MusicSource.KG) cookie = PlatformApi.patchKgCookie(cookie)
        if (cookie.isBlank()) {
            toast = "粘贴的内容是空的"
            return false
        }
        if (!PlatformApi.looksValid(source, cookie)) {
            toast = (
                when (source) {
                    MusicSource.WY -> "没找到 MUSIC_U，确认复制的是网易云完整 Cookie"
                    MusicSource.KG -> "没找到 KugouID / token，确认复制的是酷狗完整 Cookie"
                    MusicSource.QS -> "没找到 sessionid，确认复制的是汽水（抖音）完整 Cookie"
                    MusicSource.QQ -> "没找到 uin / qm_keyst，确认复制的是 QQ 音乐完整 Cookie（要先在 y.qq.com 登录）"
                    else -> "这段内容里没有${source.short}的登录字段"
                }
            )
            return false
        }
        // True means the cookie passed the local checks, not that it is saved. applyImportedCookie
        // runs later in the coroutine.
        viewModelScope.launch {
            // 酷狗：粘贴的 CK 先尝试补齐 dfid
            if (source == MusicSource.KG) cookie = PlatformApi.tryFillKgDfid(cookie)
            applyImportedCookie(source, cookie)
        }
        return true
    }

    /** 酷狗「导入歌单」：解析酷狗歌单链接/ID → 取歌单信息 → 存进已导入歌单 → toast「已导入《X》· N 首」。
     *  若首页平台是酷狗，立即刷新 platformPlaylists（按 id 去重）。
     *  @param raw 用户输入/剪贴板的链接或 ID。 */
    fun importKgPlaylist(raw: String) {
        val input = raw.trim()
        if (input.isEmpty()) return
        // 从链接里取出至少 5 位的数字 id
        val id = Regex("""(\d{5,})""").find(input)?.value ?: run {
            toast = "没认出歌单 ID，请粘贴酷狗歌单的分享链接"
            return
        }
        viewModelScope.launch {
            // 读取失败一律当作 null，统一给友好提示
            val info = runCatching { PlatformApi.kgSpecialInfo(id) }.getOrNull()
            if (info == null) {
                toast = "这个歌单读不到，确认是公开歌单再试"
                return@launch
            }
            prefs.addKgImported(info)
            // 首页平台是酷狗时，立即刷新歌单列表
            if (prefs.homePlatform == MusicSource.KG) {
                // Imported entries come first, so distinctBy keeps them over existing playlists
                // with the same id.
                platformPlaylists = (prefs.kgImported + platformPlaylists).distinctBy { it.id }
                platformLibError = null
            }
            toast = "已导入《${info.name}》· ${info.songCount} 首"
        }
    }

    /** 把一首歌作为「下一首」插入队列，不打断当前播放；会先移除队列里已有的同曲，避免重复。 */
    fun insertNext(song: Song) {
        val q = queue.toMutableList()
        val cur = current
        if (cur == null) {
            // 没有正在播放的歌：不在队列里就追加，然后直接播放
            if (q.none { it.id == song.id && it.source == song.source }) q.add(song)
            queue = q
            start(song, 0L)
            toast = "已开始播放"
            return
        }
        // Drop any existing copy first so the index below reflects the shortened queue and the
        // song ends up in the queue only once.
        q.removeAll { it.source == song.source && it.id == song.id }
        val curIdx = q.indexOfFirst { it.id == cur.id && it.source == cur.source }
            .let { if (it >= 0) it else queueAnchor }
        // coerceIn keeps a stale queueAnchor in range. Example: anchor 5 with 3 songs gives 6,
        // clamped to 3, which appends.
        val insertAt = (if (curIdx >= 0) curIdx + 1 else q.size).coerceIn(0, q.size)
        q.add(insertAt, song)
        queue = q
        prefs.saveLastPlayback(cur, queue, position)
        // The playback service only gets the new queue while something is active. Otherwise the
        // saved last playback carries it.
        if (NowPlaying.active) {
            NowPlaying.queue = queue
            PlaybackService.push(getApplication<Application>())
        }
        toast = "已添加到下一首播放"
    }

    fun loadHot() {
        val src = prefs.searchSource
        val cached = hotCache[src.key]
        // A cache hit returns without touching the loading flag or starting a request.
        if (cached != null) {       // 已缓存：直接显示，不重复请求
            hotTitle = cached.title; hotWords = cached.words; hotSongs = cached.songs; return
        }
        // Cancelling the previous fetch keeps a slower reply for an older source from overwriting
        // the new one.
        hotJob?.cancel()
        hotLoading = true
        hotJob = viewModelScope.launch { fetchHot(src) }
    }

    fun loadLocalMusic(force: Boolean = false) {
        // A running scan blocks repeat calls unless forced; a forced call cancels the running scan
        // and starts over.
        if (localLoading && !force) return
        localScanJob?.cancel()
        localLoading = true
        localScanJob = viewModelScope.launch {
            // A failed scan still shows empty lists and clears the loading flag.
            val result = runCatching { LocalMusic.scan(getApplication<Application>(), prefs.localBlockConfig()) }
                .onFailure { DebugLog.e("LOCAL", "扫描异常：${it.message}") }
                .getOrDefault(LocalScan(emptyList(), emptyList()))
            localSongs = result.songs
            localBlocked = result.blocked
            localLoading = false
            DebugLog.i("LOCAL", "loadLocalMusic 显示 ${result.songs.size} 首，屏蔽 ${result.blocked.size} 首")
        }
    }

    fun loadPlatformLibrary(src: MusicSource) {
        val sess = platformSessions[src]
        // 未登录时 KG 仍可用已导入的歌单作为兜底展示。
        if (sess == null) {
            // Only KG has an imported fallback; other sources show the login prompt.
            val imported = if (src == MusicSource.KG) prefs.kgImported else emptyList()
            platformPlaylists = imported
            platformLibError = if (imported.isEmpty()) "未登录${src.short}，请先在设置里登录" else null
            return
        }
        platformLibLoading = true; platformLibError = null
        viewModelScope.launch { fetchPlatformLibrary(src, sess) }
    }

    /**
     * Returns null on success, or an error message; the busy flag is cleared on every path.
     */
    suspend fun login(username: String, region: String, password: String): String? {
        accountBusy = true
        return try {
            val (token, user) = AccountApi.login(username.trim(), region, password.trim())
            prefs.saveSession(token, user)
            this.user = user
            refreshFavorites()
            null
        } catch (e: Exception) {
            e.message ?: "登录失败"
        } finally {
            accountBusy = false
        }
    }

    /** 退出某个平台：清它的会话；退完 QQ 后顺手把 Cookie 提示清掉。 */
    fun logoutPlatform(src: MusicSource) {
        PlatformStore.clear(getApplication(), src)
        platformSessions = platformSessions - src
        syncQqCookie()
        clearWebLogin(src)
        if (src == MusicSource.QQ) qqCkWarning = null
        toast = "已退出${src.short}"
    }

    override fun onCleared() {
        progressJob?.cancel()
        lyricJob?.cancel()
        hotJob?.cancel()
        playJob?.cancel()
        NowPlaying.reset()
        PlaybackService.stop(getApplication())
        player.release()
        // Errors from releasing the cache are ignored so teardown still completes.
        try { mediaCache.release() } catch (_: Throwable) {}
    }

    fun playExternalAudio(uri: Uri) {
        var displayName = ""
        var artist = ""
        var album = ""
        var durationMs = 0L
        try {
            app.contentResolver.query(
                uri,
                arrayOf(
                    android.provider.MediaStore.Audio.Media.TITLE,
                    android.provider.MediaStore.Audio.Media.ARTIST,
                    android.provider.MediaStore.Audio.Media.ALBUM,
                    android.provider.MediaStore.Audio.Media.DURATION,
                    android.provider.MediaStore.Audio.Media.DISPLAY_NAME,
                ),
                null,
                null,
                null,
            )?.use { cursor ->
                // 读取指定列，为空时返回空串
                fun str(index: Int): String = cursor.getString(index) ?: ""
                if (cursor.moveToFirst()) {
                    displayName = str(0)
                    artist = str(1)
                    album = str(2)
                    // A failed duration read leaves 0 rather than aborting the other fields.
                    durationMs = runCatching { cursor.getLong(3) }.getOrDefault(0L)
                    // Indices follow the projection order, so index 0 is TITLE and index 4 is
                    // DISPLAY_NAME. A blank title or a "<unknown…" placeholder (any case) falls
                    // back to the display name.
                    if (displayName.isBlank() || displayName.startsWith("<unknown", true)) {
                        displayName = str(4)
                    }
                }
            }
        } catch (t: Throwable) {
            DebugLog.w("EXTERNAL", "读外部音频元数据失败：${t.message}")
        }
        // The URI's last path segment wins over the queried metadata; the metadata name is used
        // only when the segment is blank.
        val fallbackName = uri.lastPathSegment.orEmpty().ifBlank { displayName }
        // Drops only the last extension, so "track.01.mp3" becomes "track.01"; a name like ".mp3"
        // would strip to blank, so the unstripped name is kept instead.
        val name = fallbackName.substringBeforeLast('.').ifBlank { fallbackName }
        val song = Song(
            id = uri.toString(),
            name = name.ifBlank { "外部音频" },
            artist = artist.takeIf { it.isNotBlank() && !it.startsWith("<unknown", true) } ?: "未知歌手",
            album = album.takeIf { it.isNotBlank() && !it.startsWith("<unknown", true) } ?: "",
            cover = "",
            durationMs = durationMs,
            source = MusicSource.LOCAL,
            uri = uri.toString(),
        )
        // An external file replaces the whole queue with one entry and always starts from position
        // 0.
        queue = listOf(song)
        go(Screen.PLAYER)
        start(song, 0L)
        DebugLog.i("EXTERNAL", "打开外部音频 name=${song.name} artist=${song.artist} dur=$durationMs uri=$uri")
    }

    /**
     * The flag is true only when a session is saved; NeedVerify returns its message with false.
     */
    suspend fun register(username: String, password: String, region: String, mobile: String, captcha: String):
        Pair<Boolean, String> {
        accountBusy = true
        return try {
            when (val result = AccountApi.register(username.trim(), password.trim(), region, mobile.trim(), captcha.trim())) {
                is AuthResult.LoggedIn -> {
                    prefs.saveSession(result.token, result.user)
                    user = result.user
                    refreshFavorites()
                    true to "注册成功"
                }
                is AuthResult.NeedVerify -> false to result.message
            }
        } catch (e: Exception) {
            false to (e.message ?: "注册失败")
        } finally {
            accountBusy = false
        }
    }

    /**
     * Cancels any earlier login so only one poller writes kgQr and kgQrStatus. A status of -1
     * means the code could not be created or the token was blank. A status of 0 means the poll
     * reported 0 or 180 s passed.
     */
    fun startKgQrLogin() {
        kgQrJob?.cancel()
        kgQr = null
        kgQrStatus = 1
        kgQrJob = viewModelScope.launch {
            kgQrBusy = true
            val mid = prefs.kgMid()
            val dfid = prefs.kgDfid()
            val qr = runCatching { PlatformApi.kgQrCreate(mid, dfid) }.getOrNull()
            kgQrBusy = false
            if (qr == null) {
                kgQrStatus = -1
                return@launch
            }
            kgQr = qr
            kgQrStatus = 1
            val deadline = System.currentTimeMillis() + 180_000
            while (isActive && System.currentTimeMillis() < deadline) {
                delay(2_000)
                // A failed poll is skipped rather than ending the login, so one poll every 2 s
                // gives at most about 90 polls.
                val poll = runCatching { PlatformApi.kgQrPoll(qr.key, mid, dfid) }.getOrNull() ?: continue
                kgQrStatus = poll.status
                if (poll.status == 4) {
                    val token = poll.token
                    if (token.isBlank()) { kgQrStatus = -1; return@launch }
                    val cookie = PlatformApi.kgCookieFromQr(poll.userid, token, mid, dfid, poll.nickname, poll.avatar)
                    finishPlatformLogin(MusicSource.KG, cookie)
                    return@launch
                }
                if (poll.status == 0) return@launch
            }
            kgQrStatus = 0
        }
    }

    fun suggest() {
        val keyword = query.trim()
        if (keyword.isEmpty()) {
            suggestJob?.cancel()
            suggestions = emptyList()
            showSuggest = false
            return
        }
        showSuggest = true
        suggesting = true
        suggestJob?.cancel()
        suggestJob = viewModelScope.launch {
            // This is a 280 ms debounce: each keystroke cancels the pending request, so only the
            // last pause triggers a lookup.
            delay(280)
            try {
                suggestions = Api.suggest(prefs.searchSource, keyword)
            } catch (_: Exception) {
                suggestions = emptyList()
            } finally {
                suggesting = false
            }
        }
    }

    fun removeFromQueue(song: Song) {
        // A song is identified by id and source together.
        queue = queue.filterNot { it.id == song.id && it.source == song.source }
        // Keeps the current song as the only entry so the queue is not left empty while that song
        // is current.
        if (queue.isEmpty() && current?.id == song.id) {
            queue = listOfNotNull(current)
        }
        current?.let { prefs.saveLastPlayback(it, queue, position) }
        if (NowPlaying.active) {
            NowPlaying.queue = queue
            PlaybackService.push(getApplication())
        }
    }

    suspend fun sendEmailCode(email: String, captcha: String) =
        AccountApi.sendEmailCode(email.trim(), "register", captcha.trim())

    suspend fun requestEmailChange(newEmail: String): Pair<Boolean, String> {
        val token = prefs.token
        // Returns before profileBusy is set, so a missing login never toggles the busy flag.
        if (token.isBlank()) return false to "请先登录"
        profileBusy = true
        return try {
            true to AccountApi.requestEmailChange(token, newEmail)
        } catch (e: Exception) {
            false to (e.message ?: "发送失败")
        } finally {
            profileBusy = false
        }
    }

    fun seekTo(positionMs: Long) {
        // seek within the current media item
        player.seekTo(positionMs)
        // elapsedRealtime is monotonic, so the stamp stays valid if the wall clock changes.
        position = positionMs
        positionStamp = SystemClock.elapsedRealtime()
    }







    suspend fun uploadAvatar(path: String): Pair<Boolean, String> {
        val token = prefs.token
        // This returns before profileBusy is set, so a logged-out call never touches the busy
        // flag.
        if (token.isBlank()) return false to "请先登录"
        profileBusy = true
        return try {
            val url = AccountApi.uploadAvatar(token, path)
            // The stored avatar is the local path; the uploaded URL is only handed back to the
            // caller.
            user = user?.copy(avatar = path)
            prefs.updateUser(user)
            true to url
        } catch (e: Exception) { false to (e.message ?: "上传失败") }
        finally { profileBusy = false }
    }

    // 我的收藏（只在用户主动操作时动网络）
    private fun addBrasatiaFavorite(song: Song) {
        val token = prefs.token
        // The login check comes before any state change, so a logged-out tap leaves the favorite
        // keys and list unchanged.
        if (token.isBlank()) { toast = "星海未登录"; return }
        val key = favKey(song)
        // wasFav is read before the flip so the request direction and any rollback both use the
        // state from before the tap.
        val wasFav = favoriteKeys.get(key) == true
        // The toggle is optimistic: the key and list change at once, and the catch block below
        // restores both if the server call throws.
        favoriteKeys[key] = !wasFav
        favorites = if (wasFav) {
            favorites.filterNot { it.source == song.source && it.id == song.id }
        } else {
            listOf(song) + favorites
        }
        // Keeps the heart on the system media card in step with the optimistic change. It does
        // nothing unless the toggled song is the current one.
        syncFavoriteToSession()
        viewModelScope.launch {
            try {
                // The token captured before launch is used, so a later logout does not change
                // which account this request goes to.
                if (wasFav) AccountApi.removeFavorite(token, song)
                else AccountApi.addFavorite(token, song)
            } catch (e: Exception) {
                favoriteKeys[key] = wasFav
                // distinctBy stops a rollback from adding the song a second time if it is already
                // back in the list.
                if (wasFav) favorites = (listOf(song) + favorites).distinctBy { favKey(it) }
                else favorites = favorites.filterNot { it.source == song.source && it.id == song.id }
                syncFavoriteToSession()
                toast = e.message ?: "收藏同步失败"
            }
        }
    }

    private fun applyFavorite(song: Song, target: FavTarget) {
        when (target) {
            FavTarget.BRASATIA -> addBrasatiaFavorite(song)
            FavTarget.PLATFORM -> applyPlatformFavorite(song)
        }
    }

    private fun applyPlatformFavorite(song: Song) {
        // The cookie for the call comes from this source's session. A missing session aborts
        // before anything is flipped.
        val session = platformSessions[song.source]
        if (session == null) {
            toast = "平台未登录"
            return
        }
        val key = favKey(song)
        // Platform favorites have only a key map and no song list, so a rollback only needs to
        // restore the key.
        val wasFav = platformFavoriteKeys.get(key) == true
        platformFavoriteKeys[key] = !wasFav
        syncFavoriteToSession()
        viewModelScope.launch {
            ApplyPlatformFavorite(song, session, wasFav, this@MusicViewModel, key).run()
        }
    }

    internal fun applyRecommend(data: RecommendData) {
        recTitle = data.title
        recPlaylists = data.playlists
        recSongs = data.songs
    }

    // 收藏键：来源:歌曲 ID（酷狗 ID 统一小写）
    internal fun favKey(song: Song): String {
        // KG ids are lowercased so the same song gives one key whatever case the API returns, e.g.
        // KG id "AbC1" gives "<kg key>:abc1".
        val id = if (song.source == MusicSource.KG) song.id.lowercase() else song.id
        return "${song.source.key}:$id"
    }

    // 酷狗设备标识打包
    internal fun kgDevice() = KgAuth.Device(prefs.kgUuid(), prefs.kgMid(), prefs.kgDfid())
    /**
     * elapsedRealtime is monotonic and unaffected by wall-clock changes. playbackGen rises once
     * per start so older work can tell it is stale.
     */
    private fun markPlayBegin() { playBeginAt = android.os.SystemClock.elapsedRealtime(); playbackGen++ }

    // 歌名归一化：去掉括号与「 - 」之后的部分，只留字母数字并转小写
    private fun normSongName(name: String) =
        name.substringBefore("(").substringBefore("（").substringBefore(" - ").filter { it.isLetterOrDigit() }.lowercase()

    private fun openFavDetail(song: Song) {
        favTargetSong = song
        // QQ 平台收藏需先拉取歌单目录
        if (song.source == MusicSource.QQ && FavTarget.PLATFORM in favTargetsFor(song)) loadQqFavDirs()
    }
    /**
     * A start is alive only while no later start has replaced playSeq. Callers check this after
     * each suspension and drop the result if it returns false.
     */
    internal fun startAlive(seq: Long): Boolean = seq == playSeq


    // 系统媒体卡片：推送当前歌曲信息（封面、歌名、歌手/专辑、音质）
    internal fun publishNowPlaying(song: Song, source: MusicSource = song.source) {
        val s = NowPlaying
        s.active = true
        s.title = song.name
        // Unlike favKey, this id keeps its original case.
        s.mediaId = "${song.source.key}:${song.id}"
        s.artist = song.artist
        s.album = song.album
        s.cover = song.cover
        // source defaults to song.source but can be given separately, so the label can name a
        // source other than the song's own.
        s.sourceLabel = "${source.short} ${source.key}"
        s.quality = playingQuality
        s.durationMs = song.durationMs
        s.positionMs = 0L
        s.isPlaying = true
        s.lyricLine = ""
        s.artwork = null                           // 封面由 loadArtwork 重新加载
        s.queue = queue
        s.favorite = isFavorite(song)
        // Resetting to -2 makes the next syncBluetoothLyric call see a changed index and push the
        // first line of the new song.
        lastLyricIdx = -2                          // 新歌重算歌词行
        PlaybackService.push(getApplication())
        loadArtwork(song.cover)
    }

    // 音质代码转为展示用的中文标签，未知代码原样返回
    internal fun qualityLabel(q: String): String = when (q.lowercase()) {
        "hires", "hi-res", "hr" -> "Hi-Res"
        "sq", "flac", "lossless", "highest" -> "无损"
        "master", "mflac", "jymaster" -> "母带级"
        "sky", "atmos", "atmos_plus", "dolby", "jyeffect", "spatial" -> "全景声"
        "192k", "higher", "320k", "hq", "exhigh", "high" -> "高品质"
        "medium", "128k" -> "标准"
        "tape" -> "磁带"
        "" -> ""
        else -> q
    }

    // 立即刷新一次 token（续期成功后写库，失败不影响本次）
    private fun refreshSession() {
        val token = prefs.token
        if (token.isBlank()) return
        viewModelScope.launch {
            try {
                loadSession(token, this@MusicViewModel)
            } catch (_: Exception) { }
        }
    }

    private fun syncBluetoothLyric() {
        val s = NowPlaying
        if (!s.active) return
        val idx = Lyrics.indexAt(lyrics, position)
        // Position updates arrive often. The early return means work happens only when the lyric
        // line index changes.
        if (idx == lastLyricIdx) return
        lastLyricIdx = idx
        // getOrNull turns an index outside the lyric list into an empty line instead of an
        // exception.
        val line = lyrics.getOrNull(idx)?.text.orEmpty()
        // 给系统的「当前行」尊重蓝牙歌词开关；歌词广播始终发送当前行
        val out = if (prefs.bluetoothLyric) line else ""
        // The service is pushed only when the text really changes, so turning the Bluetooth toggle
        // off pushes one blank line and then stays quiet.
        if (s.lyricLine != out) {
            s.lyricLine = out
            PlaybackService.push(getApplication())
        }
        // The broadcast always gets the real line, even when the Bluetooth toggle blanks it for
        // the system.
        LyricBroadcast.sendLyric(getApplication(), current, line, s.lyricsText)
    }

    internal fun syncFavoriteToSession() {
        val song = current ?: return
        val n = NowPlaying
        if (!n.active) return
        val fav = isFavorite(song)
        // Skipping unchanged values avoids a service push on every favorite toggle of a song that
        // is not playing.
        if (n.favorite == fav) return
        n.favorite = fav
        PlaybackService.push(getApplication())
    }

    /**
     * With no QQ session this passes an empty string instead of null.
     */
    internal fun syncQqCookie() { Api.setQqCookie(platformSessions[MusicSource.QQ]?.cookie.orEmpty()) }

    private fun toggleFavoriteFromSession(song: Song) {
        val targets = favTargetsFor(song)
        if (targets.isEmpty()) {
            toast = "登录星海账号后可收藏"
            return
        }
        // 双账号同时：默认星海，否则用第一个可用目标
        val picked = if (FavTarget.BRASATIA in targets) FavTarget.BRASATIA else targets.first()
        applyFavorite(song, picked)
    }

    fun closeSongMenu() {
        menuSong = null
    }

    fun clearError() {
        error = null
    }

    fun changeQuality(tier: QualityTier) {
        // Choosing the tier that is already active does nothing, so playback is not interrupted.
        if (prefs.quality == tier) return
        prefs.updateQuality(tier)
        val song = current ?: return
        // Replaying from the current position makes the new tier apply at once without restarting
        // the song. This happens only when a song is loaded.
        replay(song, player.currentPosition)
    }

    fun checkQqCookie(silent: Boolean = false) {
        val cookie = platformSessions[MusicSource.QQ]?.cookie ?: ""
        // A blank or missing QQ cookie clears the warning without any network call.
        if (cookie.isBlank()) {
            qqCkWarning = null
            return
        }
        viewModelScope.launch {
            val warning = PlatformApi.qqCookieWarning(cookie)
            qqCkWarning = warning
            // silent hides only the toast. The warning state is still updated.
            if (!silent && warning != null) toast = warning
        }
    }

    /**
     * A silent check is skipped while another check is running, but a manual check always goes
     * ahead. The busy flag is cleared as soon as the request returns, before the result is looked
     * at.
     */
    fun checkUpdate(silent: Boolean = false) {
        if (updateChecking && silent) return
        updateChecking = true
        viewModelScope.launch {
            val info = UpdateApi.check()
            updateChecking = false
            prefs.markUpdateChecked(System.currentTimeMillis())
            if (info == null) {
                if (!silent) toast = "检查更新失败，请稍后再试"
                return@launch
            }
            updateInfo = info
            // This records whether the dialog came from a manual check, so that dismissUpdate can
            // decide whether to remember the dismissed version.
            updateDialogManual = !silent
            // 静默检查：有未被忽略的新版本时弹更新；没有新版本且本版说明（53）未看过时弹说明
            if (!silent) {
                // A manual check shows the new-version prompt when there is one. Otherwise it
                // shows this version's notes, which also serves as the "already up to date"
                // answer.
                updateDialogCurrent = !info.hasUpdate
            } else if (info.hasUpdate && info.versionCode != updateDismissedCode) {
                updateDialogCurrent = false
            } else {
                // A silent check with a newer version the user already dismissed shows nothing. A
                // silent check with no newer version shows nothing once the notes for 53 are
                // marked seen.
                if (info.hasUpdate || prefs.seenNotesCode() == 53) return@launch
                updateDialogCurrent = true
            }
            updateDialog = true
        }
    }

    fun clearToast() {
        toast = null
    }

    fun cyclePlayMode() {
        playMode = playMode.next()
        // playMode is read after the setter, so the new mode is the one persisted and shown.
        prefs.updatePlayMode(playMode)
        toast = playMode.label
    }

    fun dismissFavTarget() {
        favTargetSong = null
    }

    fun dismissKgVerify() {
        kgVerifyUrl = null
    }

    fun dismissUpdate() {
        // The dialog is showing this version's notes, so closing it marks them seen and silent
        // checks stop showing them.
        if (updateDialogCurrent) {
            prefs.markNotesSeen(53)
        } else if (!updateDialogManual) {
            updateDismissedCode = updateInfo?.versionCode ?: 0
        }
        updateDialog = false
    }

    fun download(song: Song?, tier: QualityTier? = null) {
        if (song == null) return
        // Only one download runs at a time. A second request is refused rather than queued.
        if (downloading) {
            toast = "还有一首正在下载"
            return
        }
        val quality = tier ?: prefs.downloadQuality
        // These arguments are positional, in the order lyric, translation, romanisation, cover.
        val opts = TagWriter.Opts(
            prefs.writeLyric,
            prefs.writeTrans,
            prefs.writeRoma,
            prefs.writeCover,
        )
        downloading = true
        downloadProgress = 0f
        downloadLabel = "准备下载…"
        viewModelScope.launch {
            try {
                val r = Downloader.download(getApplication<Application>(), song, quality, opts) { progress, label ->
                    downloadProgress = progress
                    downloadLabel = label
                }
                toast = r.message
                if (r.ok) {
                    // When the downloader reports no quality, the history keeps the label of the
                    // tier that was requested.
                    val label = if (r.quality.isBlank()) quality.label else r.quality
                    prefs.addDownload(DownloadRecord(song, label, r.message, System.currentTimeMillis(), true))
                }
            } catch (e: Exception) {
                toast = e.message ?: "下载失败"
            } finally {
                downloading = false
                downloadProgress = 0f
                downloadLabel = ""
            }
        }
    }

    // 播放器回到进入前的页面；个人中心/下载历史/日志/隐私回设置页；屏蔽管理回本地音乐；
    // 登录页回到打开它的页面。
    fun back() {
        screen = (
            when (screen) {
                Screen.PLAYER -> playerReturn
                Screen.PROFILE, Screen.DOWNLOAD_HISTORY, Screen.DEBUG_LOG, Screen.PRIVACY -> Screen.SETTINGS
                Screen.LOCAL_BLOCK -> Screen.LOCAL_MUSIC
                Screen.PLATFORM_LOGIN -> {
                    // The login source is cleared on the way out, so the login page does not stay
                    // bound to the old platform.
                    platformLoginSource = null
                    platformLoginReturn
                }
                else -> Screen.HOME
            }
        )
    }

    /**
     * BRASATIA is always listed before PLATFORM. Only WY, QQ and KG songs can get a platform
     * target, and only while logged in to that platform.
     */
    fun favTargetsFor(song: Song): List<FavTarget> {
        val targets = ArrayList<FavTarget>(2)
        if (prefs.token.isNotBlank()) targets.add(FavTarget.BRASATIA)
        if (
            (song.source == MusicSource.WY || song.source == MusicSource.QQ || song.source == MusicSource.KG) &&
            isPlatformLoggedIn(song.source)
        ) {
            targets.add(FavTarget.PLATFORM)
        }
        return targets
    }

    fun dismissCkImport() {
        ckImportSource = null
    }
    val homePlatform: MusicSource get() = prefs.homePlatform

    fun blockLocalSong(song: Song) {
        // Blocking is keyed by uri, so a song without one cannot be blocked.
        if (song.uri.isBlank()) {
            toast = "这首本地歌曲没有可用地址"
            return
        }
        prefs.blockLocalUri(song.uri)
        // Every change to the block or allow lists reloads the local library, so the list reflects
        // the new filter.
        loadLocalMusic(true)
        toast = "已屏蔽：${song.name}（可在屏蔽管理里加回来）"
    }

    fun allowLocalSong(uri: String) {
        prefs.allowLocalUri(uri)
        loadLocalMusic(true)
        toast = "已加回来"
    }

    fun disallowLocalSong(uri: String) {
        prefs.disallowLocalUri(uri)
        loadLocalMusic(true)
    }

    fun addLocalBlockWord(word: String) {
        prefs.addLocalBlockWord(word)
        loadLocalMusic(true)
    }

    fun clearLocalAllowed() {
        prefs.clearLocalAllowedUris()
        loadLocalMusic(true)
        toast = "已撤销全部加回"
    }

    val source: MusicSource
        get() = prefs.searchSource

    /** 查这一首是否已收藏：本地收藏或平台收藏任一记为已收藏即可。 */
    fun isFavorite(song: Song?): Boolean {
        if (song == null) return false
        val key = favKey(song)
        return favoriteKeys[key] == true || platformFavoriteKeys[key] == true
    }

    fun go(next: Screen) {
        // Only entering the player records where it was opened from, so other screen changes leave
        // the return target alone.
        if (next == Screen.PLAYER) playerReturn = screen
        screen = next
    }

    fun isPlatformLoggedIn(src: MusicSource): Boolean = platformSessions[src]?.loggedIn == true

    // ---- 酷狗手机号登录 ----

    fun kgLogin(code: String, userid: String) {
        val phone = kgPhone.trim()
        val c = code.trim()
        if (c.length < 4) {
            kgLoginTip = "请输入验证码"
            return
        }
        if (kgLoginBusy) return
        viewModelScope.launch {
            kgLoginBusy = true
            kgLoginTip = "正在登录…"
            val device = kgDevice()
            val login = withContext(Dispatchers.IO) { KgAuth.login(phone, c, device, userid) }
            kgLoginBusy = false
            // A null result or a blank token both count as failure. The account list is checked
            // first, so a phone tied to several accounts gets a chooser instead of an error.
            if (login == null || login.token.isBlank()) {
                val accounts = KgAuth.lastAccounts
                if (accounts.isNotEmpty()) {
                    // 一个手机号绑定了多个账号：让用户挑一个
                    kgAccounts = accounts
                    kgLoginTip = "这个手机号绑定了 ${accounts.size} 个酷狗账号，请选一个登录"
                    return@launch
                }
                // Codes not listed here fall through to a generic message that still shows the
                // code.
                kgLoginTip = when (val err = KgAuth.lastError) {
                    -1, 0 -> "登录失败：网络或返回解析异常，可改用扫码登录"
                    20005, 20006 -> "登录被拒（${err}），请更新到最新版本后重试"
                    20017 -> "登录状态失效，请重新获取验证码"
                    20021 -> "验证码错误或已过期，请重新获取"
                    20028 -> "酷狗要求人机验证，请先完成验证再登录"
                    34175 -> "这个手机号绑定了多个账号，请选一个登录"
                    else -> "登录失败（错误码 ${err}），可改用扫码登录"
                }
                return@launch
            }
            // A successful login clears any account list left over from an earlier attempt.
            kgAccounts = emptyList()
            finishPlatformLogin(
                MusicSource.KG,
                KgAuth.cookieOf(login, device, login.nickname, login.avatar)
            )
        }
    }

    fun kgSendCode() {
        val phone = kgPhone.trim()
        // Only exactly 11 digits pass. The number is trimmed but otherwise sent as typed.
        if (phone.length != 11 || !phone.all { it.isDigit() }) {
            kgLoginTip = "请输入 11 位手机号"
            return
        }
        // Taps are ignored while a request is running or the countdown is still active, so the
        // code cannot be resent early.
        if (kgLoginBusy || kgCountdown > 0) return
        viewModelScope.launch {
            kgLoginBusy = true
            kgLoginTip = "正在发送…"
            // Clear the stale verification link and account list before the new request so old
            // choices do not linger.
            kgVerifyUrl = null
            kgAccounts = emptyList()
            val r = withContext(Dispatchers.IO) { KgAuth.sendCode(phone, kgDevice()) }
            kgLoginBusy = false
            kgLoginTip = r.message
            kgVerifyUrl = r.verifyUrl
            // The countdown starts only when the send succeeds, so a failed send can be retried at
            // once.
            if (r.ok) {
                kgCodeSent = true
                startKgCountdown()
            }
        }
    }

    fun loadHomeLibrary() {
        val home = prefs.homePlatform
        if (!isPlatformLoggedIn(home)) return
        // Skip the reload if this platform's library is already loaded or still loading. Changing
        // the home platform always triggers a fresh load.
        if (platformLibSource == home && (platformPlaylists.isNotEmpty() || platformLibLoading)) return
        platformLibSource = home
        loadPlatformLibrary(home)
    }

    fun loadMore() {
        if (hasMore && !searching && !loadingMore) search(false)
    }

    fun loadQqFavDirs() {
        val cookie = platformSessions[MusicSource.QQ]?.cookie ?: ""
        // Without a QQ cookie nothing is fetched. A concurrent call is dropped while one is in
        // flight.
        if (cookie.isBlank() || qqFavDirsLoading) return
        qqFavDirsLoading = true
        viewModelScope.launch {
            val dirs = runCatching { withContext(Dispatchers.IO) { PlatformApi.qqFavDirs(cookie) } }.getOrNull()
            // On any failure the previous folder list stays in place.
            if (dirs != null) qqFavDirs = dirs
            qqFavDirsLoading = false
        }
    }

    fun loadRecommend() {
        val home = prefs.homePlatform
        // Recommendations are cached per platform key for the life of this view model. Only
        // successful results are stored, so a failed load is retried on the next call.
        val cached = recCache[home.key]
        if (cached != null) {
            applyRecommend(cached)
            return
        }
        recLoading = true
        viewModelScope.launch {
            val data = runCatching { withContext(Dispatchers.IO) { Api.recommend(home) } }.getOrNull()
            if (data != null) {
                recCache[home.key] = data
                applyRecommend(data)
            }
            recLoading = false
        }
    }

    fun logout() {
        val token = prefs.token
        viewModelScope.launch {
            // A failed server logout is ignored. The local token and user are cleared regardless.
            logout(token)
        }
    }

    fun openCkImport(src: MusicSource) {
        ckImportSource = src
    }

    fun openLocalBlock() {
        go(Screen.LOCAL_BLOCK)
        loadLocalMusic(true)
    }

    fun openLocalMusic() {
        go(Screen.LOCAL_MUSIC)
        loadLocalMusic()
    }

    fun openPlatformLibrary(src: MusicSource) {
        platformLibSource = src
        go(Screen.PLATFORM_LIBRARY)
        loadPlatformLibrary(src)
    }

    fun openPlatformPlaylist(up: PlatformApi.UserPlaylist, src: MusicSource) {
        val session = platformSessions[src]
        // 未登录时，酷狗仅允许打开已导入的歌单
        if (session == null && !(src == MusicSource.KG && prefs.kgImported.any { it.id == up.id })) {
            toast = "请先登录${src.short}"; return
        }
        val cookie = session?.cookie ?: ""
        activePlaylist = Playlist(up.id, up.name, up.cover, src, up.songCount)
        playlistSongs = emptyList()
        playlistLoading = true
        go(Screen.PLAYLIST)
        viewModelScope.launch {
            try {
                // A KG playlist with no cookie is read through the imported-playlist path, even
                // when a session exists.
                val songs = if (src == MusicSource.KG && cookie.isBlank()) {
                    PlatformApi.kgImportedPlaylist(up.id, up.songCount)
                } else {
                    PlatformApi.playlistTracks(src, up.id, cookie, up.songCount)
                }
                // The count is replaced with the number of songs actually fetched, but only if the
                // same playlist is still active.
                if (activePlaylist?.id == up.id) activePlaylist = activePlaylist?.copy(songCount = songs.size)
                playlistSongs = songs
                playlistLoading = false
            } catch (e: Exception) { playlistLoading = false; toast = "歌单加载失败：${e.message}" }
        }
    }

    private suspend fun fetchFavorites(token: String) {
        loadFavorites(token, this)
    }

    /** 拉取各平台"我喜欢的音乐"，把歌曲标记到 platformFavoriteKeys 里。 */
    fun preloadFavoriteStates() {
        refreshFavorites()
        viewModelScope.launch {
            platformSessions.forEach { (src, sess) ->
                if (!sess.loggedIn) return@forEach
                // A failure in one platform is logged without stopping the others. Keys are only
                // ever added here, never removed.
                val r = runCatching { when (src) {
                    MusicSource.WY -> PlatformApi.wyLikedSongs(sess.cookie, sess.uid)
                    // Only the first playlist marked isLiked is read.
                    MusicSource.KG -> PlatformApi.kgUserPlaylists(sess.cookie)
                        ?.firstOrNull { it.isLiked }
                        ?.let { PlatformApi.kgPlaylistSongs(sess.cookie, it.id, false) }
                        ?: emptyList()
                    MusicSource.QQ -> PlatformApi.qqFavSongs(sess.cookie)
                    else -> emptyList()
                } }
                r.onSuccess { songs ->
                    songs.forEach { s -> platformFavoriteKeys[favKey(s)] = true }
                    DebugLog.i("FAVPRE", "${src.short} 我喜欢 ${songs.size} 首，已标记平台收藏")
                }.onFailure { DebugLog.w("FAVPRE", "${src.short} 预载失败：${it.message}") }
            }
            // This runs once, after every platform has finished in turn.
            syncFavoriteToSession()
        }
    }

    fun replay(song: Song, pos: Long) {
        start(song, pos)
    }

    fun resetLocalBlockRules() {
        prefs.resetLocalBlockRules()
        loadLocalMusic(true)
        toast = "已恢复默认屏蔽规则"
    }

    fun removeLocalBlockWord(word: String) {
        prefs.removeLocalBlockWord(word)
        loadLocalMusic(true)
    }

    fun removeImportedPlaylist(id: String) {
        prefs.removeKgImported(id)
        // A liked playlist stays in the list even when its id matches.
        platformPlaylists = platformPlaylists.filterNot { it.id == id && !it.isLiked }
    }

    fun openPlaylist(p: Playlist) {
        activePlaylist = p
        playlistSongs = p.songs
        playlistLoading = p.songs.isEmpty()
        go(Screen.PLAYLIST)
        if (p.songs.isEmpty()) viewModelScope.launch { openPlaylistSongs(p, this@MusicViewModel) }
    }

    fun openSearch() {
        screen = Screen.SEARCH
        if (hotWords.isEmpty() && hotSongs.isEmpty()) loadHot()
    }

    fun openPlayer() {
        if (current == null) return
        go(Screen.PLAYER)
    }

    fun refreshFavorites() {
        val token = prefs.token
        // With no token, both lists are cleared without any request, and the loading flag is never
        // raised.
        if (token.isBlank()) {
            favorites = emptyList()
            favoriteKeys.clear()
            return
        }
        favLoading = true
        viewModelScope.launch { fetchFavorites(token) }
    }

    fun openSongMenu(song: Song) {
        menuSong = song
    }

    fun openUpdateLog() {
        if (updateInfo != null) {
            updateDialogManual = true
            // The dialog shows the current-version view when no update is available.
            updateDialogCurrent = updateInfo?.hasUpdate != true
            updateDialog = true
        } else {
            checkUpdate()
        }
    }

    fun platformSession(src: MusicSource): PlatformSession? = platformSessions[src]

    /** 外部调用入口。platform 接受 qq / wy / kw / kg / qs 及其别名，quality 可空 */
    fun playExternal(platform: String, quality: String?, id: String): Boolean {
        val src = when (platform.trim().lowercase()) {
            "qq", "tencent", "qqmusic" -> MusicSource.QQ
            "wy", "163", "netease", "wangyi" -> MusicSource.WY
            "kw", "kuwo" -> MusicSource.KW
            "kg", "kugou" -> MusicSource.KG
            "qs", "qishui", "douyin" -> MusicSource.QS
            else -> return false
        }
        val songId = id.trim()
        if (songId.isBlank()) return false
        val q = quality?.trim()
        // An unknown or null quality falls back to the saved preference. The tier only applies to
        // this play and is never written to prefs, unlike playKw.
        val tier = QualityTier.entries.firstOrNull { it.key.equals(q, ignoreCase = true) } ?: prefs.quality
        // Only id and source are known, so the other fields stay empty.
        val song = Song(id = songId, name = "", artist = "", album = "", cover = "", durationMs = 0, source = src)
        queue = listOf(song)
        go(Screen.PLAYER)
        start(song, 0L, tier = tier)
        DebugLog.i("DEEPLINK", "外部调用 platform=${src.key} quality=$tier id=$songId")
        return true
    }

    fun playKw(rawInput: String, quality: String) {
        val mid = extractMid(rawInput) ?: run {
            error = "无法识别酷我歌曲 ID"; return
        }
        val tier = when (quality) {
            "320k" -> QualityTier.HIGH
            "master" -> QualityTier.MASTER
            "flac" -> QualityTier.LOSSLESS
            else -> QualityTier.STANDARD
        }
        val s = Song(id = mid, name = "酷我歌曲 $mid", artist = "本地解密", album = "", cover = "", durationMs = 0, source = MusicSource.KW)
        // An empty queue makes next/prev fall back to results.
        queue = emptyList()
        // Unrecognised quality strings map to STANDARD, and the chosen tier is saved as the
        // default.
        if (prefs.quality != tier) prefs.updateQuality(tier)
        start(s, startPos = 0L)
    }

    fun playLocal(song: Song) {
        queue = localSongs
        start(song, startPos = 0L)
    }

    fun playNext() {
        val list = queue.ifEmpty { results }
        val cur = current ?: return
        if (list.isEmpty()) return
        if (playMode == PlayMode.SHUFFLE) {
            // Shuffle never repeats the current song. When it is the only entry, pick is null and
            // the sequential path below runs instead.
            val pick = list.filter { !(it.id == cur.id && it.source == cur.source) }.randomOrNull()
            if (pick != null) { start(pick, startPos = 0L); return }
        }
        // If the current song is not in the list, queueAnchor stands in for its index. Past the
        // last entry it wraps to the first. A one-song list restarts that same song.
        val idx = list.indexOfFirst { it.id == cur.id && it.source == cur.source }.let { if (it >= 0) it else queueAnchor }
        val next = list.getOrNull(idx + 1) ?: list.firstOrNull() ?: return
        start(next, startPos = 0L)
    }

    /** 上一首：在队列/列表里找当前曲目的前一首，到头则循环到末首 */
    fun playPrev() {
        val list = queue.ifEmpty { results }
        val cur = current ?: return
        if (list.isEmpty()) return
        if (playMode == PlayMode.SHUFFLE) {
            list.filter { !(it.id == cur.id && it.source == cur.source) }.randomOrNull()
                ?.let { start(it, startPos = 0L); return }
        }
        val idx = list.indexOfFirst { it.id == cur.id && it.source == cur.source }.let { if (it >= 0) it else queueAnchor }
        // At index 0, or with no match and queueAnchor 0, this wraps to the last entry.
        val prev = if (idx > 0) list[idx - 1] else list.lastOrNull() ?: return
        start(prev, startPos = 0L)
    }

    /** 从队列点歌：命中当前且已加载则继续播放，否则换歌 */
    fun playQueueItem(song: Song) {
        if (current?.id == song.id && current?.source == song.source && player.mediaItemCount > 0) {
            // A song that is already loaded only resumes, keeping its position.
            if (!player.isPlaying) player.play()   // 已加载只是暂停 → 直接续播，不重新 start()
        } else start(song, startPos = 0L)
    }

    fun playSong(song: Song, list: List<Song>) {
        if (current?.id == song.id && current?.source == song.source && player.mediaItemCount > 0) { toggle(); return }
        queue = list; start(song, startPos = 0L)
    }

    fun positionNow(): Long {
        // 播放中按距上次记录的流逝时间外推位置，最多外推 400ms
        val p = position
        if (!player.isPlaying) return p
        // Negative gaps are clamped to 0, so a stamp ahead of the clock never moves the position
        // back. For example, p=10000 with a stamp 250 ms old gives 10250, and one 900 ms old gives
        // 10400.
        val elapsed = (SystemClock.elapsedRealtime() - positionStamp).coerceIn(0L, 400L)
        return p + elapsed
    }

    fun switchSource(src: MusicSource) {
        if (prefs.searchSource == src) return
        prefs.updateSource(src)
        // A quality tier the new source cannot serve falls back to LOSSLESS, so playback never
        // asks for an unsupported tier.
        if (!prefs.quality.supportedBy(src)) prefs.updateQuality(QualityTier.LOSSLESS)
        // 先记下是否已搜索过，下面会重置 searched
        val wasSearched = searched
        results = emptyList()
        searched = false
        pageNo = 0
        hasMore = false
        hotWords = emptyList()
        hotSongs = emptyList()
        hotTitle = ""
        // Hot words belong to a source, so they are cleared and fetched again on every switch.
        loadHot()
        if (query.isNotBlank()) {
            // Repeat what the user last saw for this query: a full search if results were shown,
            // otherwise only suggestions.
            if (wasSearched) search() else suggest()
        }
    }

    fun searchWord(word: String) {
        query = word
        showSuggest = false
        search()
    }

    fun search(reset: Boolean = true) {
        val kw = query.trim()
        if (kw.isEmpty()) return
        if (reset) {
            pageNo = 0
            results = emptyList()
            hasMore = false
            searched = true
            showSuggest = false
            prefs.addSearchWord(kw)
        }
        // This guard runs after the reset block, so a new query clears the list and page even
        // while an older request is still running.
        if (searching || loadingMore) return
        // searching marks a first page and loadingMore an appended page. They are never both true
        // for one request.
        searching = reset
        loadingMore = !reset
        error = null
        viewModelScope.launch {
            try {
                val next = pageNo + 1
                // After a reset pageNo is 0, so the first request asks for page 1.
                val (songs, more) = Api.search(prefs.searchSource, kw, next)
                results = if (reset) songs else results + songs
                // pageNo only advances on success, so a failed load-more asks for the same page
                // again. For example, if loading page 3 fails, pageNo stays 2 and the next call
                // asks for 3.
                pageNo = next
                hasMore = more
            } catch (e: Exception) {
                error = e.message ?: "搜索失败"
            } finally {
                searching = false
                loadingMore = false
            }
        }
    }

    fun toggle() {
        // With nothing loaded in the player, the current song is restarted from the saved
        // position, because play() alone would have nothing to play.
        if (player.mediaItemCount == 0) {
            val song = current ?: return
            start(song, position)
        } else if (player.isPlaying) player.pause() else player.play()
    }

    fun toggleFavorite(song: Song?) {
        if (song == null) return
        if (song.source == MusicSource.LOCAL) { toast = "本地文件不需要收藏，它本来就在你手机里"; return }
        val targets = favTargetsFor(song)
        if (targets.isEmpty()) { toast = "登录后可收藏"; return }
        // 已收藏且有多个可选目标 -> 展开收藏详情
        if (favLevel(song) != FavLevel.NONE && targets.size >= 2) { openFavDetail(song); return }
        // 走默认收藏目标
        val def = when (prefs.defaultFavTarget) {
            "brasatia" -> FavTarget.BRASATIA
            "platform" -> FavTarget.PLATFORM
            else -> null
        }
        // 默认为「同时收藏两边」(both)：对所有目标都加
        if (prefs.defaultFavTarget == "both") {
            // With the "both" default, the song is applied to every available target one after
            // another.
            for (t in targets) applyFavorite(song, t)
            return
        }
        // A default target that is not available for this song falls through to the chooser.
        if (def != null && def in targets) {
            applyFavorite(song, def)
        } else {
            // 无可用默认目标 -> 展开收藏详情选择
            openFavDetail(song)
        }
    }

    fun toggleFavTarget(song: Song, target: FavTarget) = applyFavorite(song, target)

    fun selectFavTarget(target: FavTarget, setDefault: Boolean) {
        val song = favTargetSong ?: return
        if (setDefault) prefs.updateDefaultFavTarget(
            if (target == FavTarget.BRASATIA) "brasatia" else "platform"
        )
        // The pending song is cleared before applying, so the chooser is dismissed.
        favTargetSong = null
        applyFavorite(song, target)
    }

    fun selectQqFavDir(dirId: Long) {
        qqFavDirId = dirId
    }

    fun setBluetoothLyric(on: Boolean) {
        prefs.updateBluetoothLyric(on)
        // -2 matches no real line index and not the starting -1, so the next lyric update always
        // pushes a line again.
        lastLyricIdx = -2
        if (NowPlaying.active) {
            // Only an active session is updated. Turning the option off replaces the shown lyric
            // with an empty line.
            val line = if (on) {
                lyrics.getOrNull(Lyrics.indexAt(lyrics, position))?.text ?: ""
            } else ""
            NowPlaying.lyricLine = line
            PlaybackService.push(getApplication<Application>())
        }
        toast = if (on) "已开启蓝牙歌词：车机/蓝牙设备显示当前歌词" else "已关闭蓝牙歌词"
    }

    fun setHomePlatform(src: MusicSource) {
        if (prefs.homePlatform == src) return
        prefs.updateHomePlatform(src)
        recTitle = ""
        recPlaylists = emptyList()
        recSongs = emptyList()
        loadRecommend()
        // The library is reloaded only if its tab is showing. Otherwise setHomeTab loads it when
        // that tab is opened.
        if (homeTabIndex == 1) {
            platformPlaylists = emptyList()
            platformLibError = null
            platformLibSource = null
            loadHomeLibrary()
        }
    }

    fun setHomeTab(i: Int) {
        if (homeTabIndex == i) return
        homeTabIndex = i
        if (i == 1) loadHomeLibrary()
    }

    fun setLocalBlockDirs(on: Boolean) {
        prefs.updateLocalBlockDirs(on)
        // Each block setting reloads the local list at once, so the new filter takes effect.
        loadLocalMusic(true)
    }

    fun setLocalBlockEnabled(on: Boolean) {
        prefs.updateLocalBlockEnabled(on)
        loadLocalMusic(true)
    }

    fun setLocalBlockKeywords(on: Boolean) {
        prefs.updateLocalBlockKeywords(on)
        loadLocalMusic(true)
    }

    fun setLocalBlockNoMeta(on: Boolean) {
        prefs.updateLocalBlockNoMeta(on)
        loadLocalMusic(true)
    }

    fun setLocalBlockShortSec(sec: Int) {
        prefs.updateLocalBlockShortSec(sec)
        loadLocalMusic(true)
    }

    fun setLyricMode(mode: LyricMode) {
        prefs.updateLyricMode(mode)
    }

    fun startPlatformLogin(src: MusicSource) {
        if (src == MusicSource.QS) { toast = "汽水已停止支持登录"; return }
        // QQ is excluded here even though supportsWebLogin accepts it, so this path sends QQ to
        // cookie import. startWebLogin is the route to QQ web login.
        if (src != MusicSource.QQ && supportsWebLogin(src)) {
            platformLoginSource = src
            // The current screen is saved so it can be returned to after login.
            platformLoginReturn = screen
            go(Screen.PLATFORM_LOGIN)
            return
        }
        openCkImport(src)
    }

    fun startWebLogin(src: MusicSource) {
        if (!supportsWebLogin(src)) {
            startPlatformLogin(src)
            return
        }
        platformLoginSource = src
        platformLoginReturn = screen
        go(Screen.PLATFORM_LOGIN)
    }

    fun supportsWebLogin(src: MusicSource): Boolean =
        src == MusicSource.WY || src == MusicSource.KG || src == MusicSource.QQ

    fun unblockLocalSong(uri: String) {
        prefs.unblockLocalUri(uri)
        loadLocalMusic(true)
    }
}

/** 本次播放请求仍是最新的一次（未被后来的 start 取代）。 */
internal fun startAlive(seq: Long, vm: MusicViewModel): Boolean = vm.startAlive(seq)

/**
 * 取链并起播：本地歌曲直接播；需本地解密的源先下载（加密的再解密）后播文件；其余经缓存播链接。
 * 每步先核对 seq，被新的 start 取代后即放弃。
 */
internal suspend fun startPlayback(seq: Long, song: Song, tier: QualityTier, vm: MusicViewModel, startPosition: Long) {
    if (song.source == MusicSource.LOCAL) {
        vm.main.post(StartPlaybackStatus(vm, song, StreamInfo(song.uri, source = MusicSource.LOCAL), song, seq))
        vm.withMain { if (startAlive(seq, vm)) vm.startLocal(song, startPosition) }
        return
    }
    try {
        val alive = StartAliveCheck(seq, vm)
        val (actual, info) = vm.resolveWithFallback(song, tier, alive)
        if (actual.source != song.source) vm.main.post(ResolveSwitchStatus(alive, vm, actual.source))
        vm.main.post(StartPlaybackStatus(vm, actual, info, song, seq))
        if (actual.source.localDecrypt) {
            val dir = vm.prefs.cacheDir()
            val part = File(dir, "${actual.source.key}_${actual.id}.part")
            val file = File(dir, "${actual.source.key}_${actual.id}.${info.ext}")
            Downloader.fetch(info.url, part) { p -> vm.main.post(StartTask(vm, p, seq, 0)) }
            withContext(Dispatchers.IO) {
                if (info.encrypted) Downloader.decrypt(part, file, info.key) else part.copyTo(file, overwrite = true)
                part.delete()
            }
            vm.main.post(StartTask(vm, 1f, seq, 1))
            vm.withMain { if (startAlive(seq, vm)) vm.startFile(file, startPosition) }
        } else {
            vm.main.post(PrepareStatusAction(vm, seq))
            val cacheKey = "${actual.source.key}:${actual.id}:${info.quality}"
            vm.withMain { if (startAlive(seq, vm)) vm.startUrl(info.url, startPosition, cacheKey, false) }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        DebugLog.e("PLAY", "起播失败 src=${song.source.key} id=${song.id}", e)
        vm.main.post(PrepareFailureAction(vm, e, seq))
    }
}

/** 下载进度（仍是当前这次播放时才写入）。 */
fun postPrepareProgress(vm: MusicViewModel, progress: Float, seq: Long) {
    if (startAlive(seq, vm)) {
        vm.prepareProgress = progress
        vm.prepareStatus = "下载中 ${(progress * 100).toInt()}%"
    }
}

/** 解密完成后的进度。 */
fun postProgress(vm: MusicViewModel, progress: Float, seq: Long) {
    if (startAlive(seq, vm)) {
        vm.prepareProgress = progress
        vm.prepareStatus = "准备播放…"
    }
}
