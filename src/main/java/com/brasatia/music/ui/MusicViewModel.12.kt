package com.brasatia.music.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brasatia.music.data.Api
import com.brasatia.music.data.KgAuth
import com.brasatia.music.data.MusicSource
import com.brasatia.music.data.PlatformApi
import com.brasatia.music.data.PlatformSession
import com.brasatia.music.data.PlayMode
import com.brasatia.music.data.Playlist
import com.brasatia.music.data.Prefs
import com.brasatia.music.data.RecommendData
import com.brasatia.music.data.Song
import com.brasatia.music.data.UpdateApi
import com.brasatia.music.data.XhUser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MusicViewModel(app: Application) : AndroidViewModel(app) {

    val prefs = Prefs(app)

    // ---- 导航 ----
    var screen by mutableStateOf(Screen.HOME)
        private set
    private var playerReturn: Screen = Screen.HOME

    // ---- 搜索 ----
    var query by mutableStateOf("")
    var results by mutableStateOf<List<Song>>(emptyList())
    var searching by mutableStateOf(false)
    var searched by mutableStateOf(false)
    var suggestions by mutableStateOf<List<Api.Suggest>>(emptyList())
    var suggesting by mutableStateOf(false)
    var showSuggest by mutableStateOf(false)

    val source: MusicSource
        get() = prefs.searchSource

    // ---- 推荐页 ----
    var recTitle by mutableStateOf("每日推荐")
    var recPlaylists by mutableStateOf<List<Playlist>>(emptyList())
    var recSongs by mutableStateOf<List<Song>>(emptyList())
    var recLoading by mutableStateOf(false)
    private val recCache = HashMap<String, RecommendData>()

    // ---- 歌单详情 ----
    var playlistSongs by mutableStateOf<List<Song>>(emptyList())
    var playlistLoading by mutableStateOf(false)

    // ---- 队列 & 播放 ----
    var queue by mutableStateOf<List<Song>>(emptyList())
    var preparing by mutableStateOf(false)
    var prepareProgress by mutableStateOf(0f)
    var prepareStatus by mutableStateOf("")
    var isPlaying by mutableStateOf(false)
    var position by mutableStateOf(0L)
    var positionStamp by mutableLongStateOf(0L)
    var playMode by mutableStateOf(PlayMode.LOOP)
    var playingQuality by mutableStateOf("")
    var playingSource by mutableStateOf(MusicSource.NETEASE)

    // ---- 喜欢的音乐 ----
    var user by mutableStateOf(XhUser())
    private val favoriteKeys = mutableStateMapOf<String, Boolean>()
    private val platformFavoriteKeys = mutableStateMapOf<String, Boolean>()

    /** 查这一首是否已收藏：本地收藏或平台收藏任一记为已收藏即可。 */
    fun isFavorite(song: Song?): Boolean {
        if (song == null) return false
        val key = favKey(song)
        return favoriteKeys[key] == true || platformFavoriteKeys[key] == true
    }

    // ---- 登录 ----
    var platformSessions by mutableStateOf<Map<MusicSource, PlatformSession>>(emptyMap())

    // ---- QQ 收藏夹 ----
    var qqFavDirs by mutableStateOf<List<PlatformApi.QqDir>>(emptyList())
    var qqFavDirId by mutableStateOf(-1L)
    var qqFavDirsLoading by mutableStateOf(false)
        private set

    // ---- 我的 ----
    var profileBusy by mutableStateOf(false)

    // ---- 设置页滚动位置 ----
    var settingsScroll by mutableStateOf(0)

    // ---- 版本更新 ----
    var updateInfo by mutableStateOf(UpdateApi.Info())
    var updateChecking by mutableStateOf(false)
    var updateDialog by mutableStateOf(false)
    var updateDismissedCode by mutableStateOf(0) // 用户取消过的版本号
    var updateDialogCurrent by mutableStateOf(false)

    var toast by mutableStateOf("")

    // ---- QQ Cookie 提示 ----
    var qqCkWarning by mutableStateOf("")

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
            runCatching { withContext(Dispatchers.IO) { Api.logout(token) } }
            prefs.token = ""
            user = XhUser()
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

}
