package com.brasatia.music.ui

import S.v_2
import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.a_2
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.brasatia.music.data.HotData
import com.brasatia.music.data.Prefs
import com.brasatia.music.data.QualityTier
import com.brasatia.music.data.RecommendData
import kotlinx.coroutines.Job
import s1.h_2
import s1.o_2
import v3.u_2
import java.util.HashMap

class MusicViewModel(application: Application) : a_2(application) {
    /**
     * Work posted here runs on the main thread, where the Compose state fields below are written.
     */
    internal val main = Handler(Looper.getMainLooper())

    private val prefs = Prefs(application)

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
            application.cacheDir,
            if (cacheLimitMb > 0) MusicMediaCache.MAX_PART_BYTES
            else MusicMediaCache.CACHE_LIMIT_BYTES,
            if (cacheLimitMb > 0) cacheLimitMb.toLong() * 1024 * 1024 else 0L,
        )
    }
    /**
     * This factory is shared by the cached and uncached paths, so both use these timeouts and
     * redirect rules.
     */
    private val httpFactory by lazy {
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
            .setUpstreamDataSourceFactory(httpFactory)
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
    private val loadControl: h_2 = h_2.Builder()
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
    private val player: o_2 = o_2.Builder(application, DefaultMediaSourceFactory(cacheDataSourceFactory))
        .setLoadControl(loadControl)
        .build()

    // 不兼容 Hi-Res 播放的曲目 → 可用档位
    private val hiResIncompatible = HashMap<String, QualityTier>()

    // 封面图片请求用的客户端
    private val artClient = u_2()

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
    internal var playbackTier: QualityTier? = null

    // UI状态
    var screen: Screen by mutableStateOf(Screen.HOME)
    private var playerReturn: Screen? = null
    private var platformLoginReturn: Screen? = null
    var query: String by mutableStateOf("")
    var results: List<Song> by mutableStateOf(emptyList())
    var searching: Boolean by mutableStateOf(false)
    var loadingMore: Boolean by mutableStateOf(false)
    var hasMore: Boolean by mutableStateOf(true)
    private var pageNo: Int by mutableStateOf(1)
    var searched: Boolean by mutableStateOf(false)
    var suggestions: List<String> by mutableStateOf(emptyList())
    var suggesting: Boolean by mutableStateOf(false)
    var showSuggest: Boolean by mutableStateOf(false)
    var hotTitle: String by mutableStateOf("")
    var hotWords: List<HotData.HotWord> by mutableStateOf(emptyList())
    var hotSongs: List<Song> by mutableStateOf(emptyList())
    private var hotLoading: Boolean by mutableStateOf(false)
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
    private var recLoading: Boolean by mutableStateOf(false)
    internal val recCache = java.util.HashMap<String, RecommendData>()

    // 当前歌单内具体歌曲列表（大分类→列表→歌曲列表→播放）
    var activePlaylist: Playlist? by mutableStateOf(null)
    var playlistSongs: List<Song> by mutableStateOf(emptyList())
    var playlistLoading: Boolean by mutableStateOf(false)

    // 当前播放
    var current: Song? by mutableStateOf(null)
    var queue: List<Song> by mutableStateOf(emptyList())
    var preparing: Boolean by mutableStateOf(false)
    var prepareProgress: Int by mutableStateOf(0)   // 下载+缓存进度 0-100
    var prepareStatus: String by mutableStateOf("")
    var isPlaying: Boolean by mutableStateOf(false)
    var position: Long by mutableStateOf(0L)
    /** 最近一次「位置」采样的墙钟时间。 */
    private var positionStamp: Long by mutableLongStateOf(0L)
    var duration: Long by mutableStateOf(0L)
    var playingSource: String by mutableStateOf("")    // 当前播放源名
    var playingQuality: String by mutableStateOf("")   // 实际音质名
    var lyrics: List<LyricLine> by mutableStateOf(emptyList())
    var lyricLoading: Boolean by mutableStateOf(false)

    // 播放顺序
    var playMode: Int by mutableStateOf(PlayMode.SEQUENCE)

    // ── 账号 ──
    var user: com.brasatia.music.data.User? by mutableStateOf(null)
    var accountBusy: Boolean by mutableStateOf(false)
    var profileBusy: Boolean by mutableStateOf(false)
    var settingsScroll: Int by mutableStateOf(0)

    // ── 收藏 ──
    var favorites: List<Song> by mutableStateOf(emptyList())
    var favLoading: Boolean by mutableStateOf(false)
    private val favoriteKeys = v_2()  // songKey 集合
    private val platformFavoriteKeys = v_2()
    var favTargetSong: Song? by mutableStateOf(null)

    // ── 平台登录 ──
    var platformSessions: Map<String, String> by mutableStateOf(emptyMap())
    var platformLoginSource: String by mutableStateOf("") // 当前在登录页签的平台 id
    var ckImportSource: com.brasatia.music.data.Platform? by mutableStateOf(null)

    // ── 酷狗登录状态 ──
    var kgQr: android.graphics.Bitmap? by mutableStateOf(null)
    var kgQrStatus: String by mutableStateOf("")
    var kgQrBusy: Boolean by mutableStateOf(false)
    var kgPhone: String by mutableStateOf("")
    var kgCodeSent: Boolean by mutableStateOf(false)
    var kgCountdown: Int by mutableStateOf(0)
    var kgLoginBusy: Boolean by mutableStateOf(false)
    var kgLoginTip: String by mutableStateOf("")
    var kgVerifyUrl: String by mutableStateOf("")   // 风控验证链接（非空 = 需在浏览器完成验证）
    var kgAccounts: List<String> by mutableStateOf(emptyList())

    // ── 平台歌单导入 面板状态 ──
    var platformLibSource: String by mutableStateOf("created") // created=创建 / collected=收藏
    var platformPlaylists: List<com.brasatia.music.data.PlatformPlaylist> by mutableStateOf(emptyList())
    var platformLibLoading: Boolean by mutableStateOf(false)
    var platformLibError: String? by mutableStateOf(null) // 非 null 时替换列表区
    var qqFavDirs: List<com.brasatia.music.data.PlatformPlaylist>? by mutableStateOf(null)
    var qqFavDirId: Long by mutableStateOf(0L)
    var qqFavDirsLoading: Boolean by mutableStateOf(false)

    // ── 下载 ──
    var downloading: Boolean by mutableStateOf(false)
    var downloadProgress: Float by mutableFloatStateOf(0f)
    var downloadLabel: String by mutableStateOf("")

    // ── 更新 ──
    var updateInfo: com.brasatia.music.data.UpdateInfo? by mutableStateOf(null)
    var updateChecking: Boolean by mutableStateOf(false)
    var updateDialog: Boolean by mutableStateOf(false)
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
    var localBlocked: Boolean by mutableStateOf(false)
}
