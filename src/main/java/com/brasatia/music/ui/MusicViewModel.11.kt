package com.brasatia.music.ui

import android.app.Application
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.exoplayer.ExoPlayer
import com.brasatia.music.data.BlockedLocalSong
import com.brasatia.music.data.DownloadRecord
import com.brasatia.music.data.Downloader
import com.brasatia.music.data.KgAuth
import com.brasatia.music.data.LyricLine
import com.brasatia.music.data.MusicSource
import com.brasatia.music.data.PlatformApi
import com.brasatia.music.data.Playlist
import com.brasatia.music.data.Prefs
import com.brasatia.music.data.QualityTier
import com.brasatia.music.data.Song
import com.brasatia.music.data.TagWriter
import com.brasatia.music.data.UpdateApi
import kotlinx.coroutines.launch

class MusicViewModel(app: Application) : AndroidViewModel(application = app) {
    // 更新弹窗是否由用户手动检查触发
    private var updateDialogManual = false
    val prefs = Prefs(application = app)
    /**
     * The player is created with the ViewModel and lives as long as it does.
     */
    private val player: ExoPlayer = ExoPlayer.Builder(app).build()

    private var playerReturn = Screen.HOME
    private var platformLoginReturn = Screen.PROFILE

    /**
     * Each state is private and mutable, exposed below only through a read-only getter, so Compose
     * recomposes on change and the UI cannot write to it.
     */
    private val loadingMoreState = mutableStateOf(false)
    private val hasMoreState = mutableStateOf(false)
    private val pageNoState = mutableStateOf(1)
    private val hotTitleState = mutableStateOf("")
    private val hotWordsState = mutableStateOf(emptyList<String>())
    private val hotSongsState = mutableStateOf(emptyList<Song>())
    private val hotLoadingState = mutableStateOf(false)
    private val homeTabIndexState = mutableStateOf(0)
    private val activePlaylistState = mutableStateOf<Playlist?>(null)
    private val currentState = mutableStateOf<Song?>(null)
    private val durationState = mutableStateOf(0L)
    private val lyricsState = mutableStateOf(emptyList<LyricLine>())
    private val lyricLoadingState = mutableStateOf(false)
    private val favoritesState = mutableStateOf(emptyList<Song>())
    private val favLoadingState = mutableStateOf(false)
    private val favTargetSongState = mutableStateOf<Song?>(null)
    private val accountBusyState = mutableStateOf(false)
    private val platformLoginSourceState = mutableStateOf<MusicSource?>(null)
    private val kgQrState = mutableStateOf<PlatformApi.KgQr?>(null)
    private val kgQrStatusState = mutableStateOf(0)
    private val kgQrBusyState = mutableStateOf(false)
    private val kgPhoneState = mutableStateOf<String?>(null)
    private val kgCodeSentState = mutableStateOf(false)
    private val kgCountdownState = mutableStateOf(0)
    private val kgLoginBusyState = mutableStateOf(false)
    private val kgLoginTipState = mutableStateOf<String?>(null)
    private val kgVerifyUrlState = mutableStateOf<String?>(null)
    private val kgAccountsState = mutableStateOf(emptyList<KgAuth.Account>())
    private val ckImportSourceState = mutableStateOf<MusicSource?>(null)
    private val platformLibSourceState = mutableStateOf<MusicSource?>(null)
    private val platformPlaylistsState = mutableStateOf(emptyList<PlatformApi.UserPlaylist>())
    private val platformLibLoadingState = mutableStateOf(false)
    private val platformLibErrorState = mutableStateOf<String?>(null)
    private val downloadingState = mutableStateOf(false)
    /**
     * A float state holds the progress, a value from 0 to 1 that is reset to 0 when idle.
     */
    private val downloadProgressState = mutableFloatStateOf(0f)
    private val downloadLabelState = mutableStateOf("")
    private val errorState = mutableStateOf<String?>(null)
    private val menuSongState = mutableStateOf<Song?>(null)

    private fun toggleFavoriteFromSession(song: Song) {
        val targets = favTargetsFor(song)
        if (targets.isEmpty()) {
            setToast("登录星海账号后可收藏")
            return
        }
        // 双账号同时：默认星海，否则用第一个可用目标
        val picked = if (FavTarget.BRASATIA in targets) FavTarget.BRASATIA else targets.first()
        applyFavorite(song, picked)
    }

    fun closeSongMenu() {
        setMenuSong(null)
    }

    fun clearError() {
        setError(null)
    }

    fun changeQuality(tier: QualityTier) {
        // Choosing the tier that is already active does nothing, so playback is not interrupted.
        if (prefs.getQuality() == tier) return
        prefs.updateQuality(tier)
        val song = current ?: return
        // Replaying from the current position makes the new tier apply at once without restarting
        // the song. This happens only when a song is loaded.
        replay(song, player.currentPosition)
    }

    fun checkQqCookie(silent: Boolean) {
        val cookie = platformSessions[MusicSource.QQ]?.cookie ?: ""
        // A blank or missing QQ cookie clears the warning without any network call.
        if (cookie.isBlank()) {
            setQqCkWarning(null)
            return
        }
        viewModelScope.launch {
            val warning = PlatformApi.qqCookieWarning(cookie)
            setQqCkWarning(warning)
            // silent hides only the toast. The warning state is still updated.
            if (!silent && warning != null) setToast(warning)
        }
    }

    /**
     * A silent check is skipped while another check is running, but a manual check always goes
     * ahead. The busy flag is cleared as soon as the request returns, before the result is looked
     * at.
     */
    fun checkUpdate(silent: Boolean) {
        if (updateChecking && silent) return
        setUpdateChecking(true)
        viewModelScope.launch {
            val info = UpdateApi.check()
            setUpdateChecking(false)
            prefs.markUpdateChecked(System.currentTimeMillis())
            if (info == null) {
                if (!silent) setToast("检查更新失败，请稍后再试")
                return@launch
            }
            setUpdateInfo(info)
            // This records whether the dialog came from a manual check, so that dismissUpdate can
            // decide whether to remember the dismissed version.
            updateDialogManual = !silent
            // 静默检查：有未被忽略的新版本时弹更新；没有新版本且本版说明（53）未看过时弹说明
            if (!silent) {
                // A manual check shows the new-version prompt when there is one. Otherwise it
                // shows this version's notes, which also serves as the "already up to date"
                // answer.
                setUpdateDialogCurrent(!info.hasUpdate)
            } else if (info.hasUpdate && info.versionCode != updateDismissedCode) {
                setUpdateDialogCurrent(false)
            } else {
                // A silent check with a newer version the user already dismissed shows nothing. A
                // silent check with no newer version shows nothing once the notes for 53 are
                // marked seen.
                if (info.hasUpdate || prefs.seenNotesCode() == 53) return@launch
                setUpdateDialogCurrent(true)
            }
            setUpdateDialog(true)
        }
    }

    fun clearToast() {
        setToast(null)
    }

    fun cyclePlayMode() {
        setPlayMode(playMode.next())
        // playMode is read after the setter, so the new mode is the one persisted and shown.
        prefs.updatePlayMode(playMode)
        setToast(playMode.label)
    }

    fun dismissFavTarget() {
        setFavTargetSong(null)
    }

    fun dismissKgVerify() {
        setKgVerifyUrl(null)
    }

    fun dismissUpdate() {
        // The dialog is showing this version's notes, so closing it marks them seen and silent
        // checks stop showing them.
        if (updateDialogCurrent) {
            prefs.markNotesSeen(53)
        } else if (!updateDialogManual) {
            setUpdateDismissedCode(updateInfo?.versionCode ?: 0)
        }
        setUpdateDialog(false)
    }

    fun download(song: Song?, tier: QualityTier?) {
        if (song == null) return
        // Only one download runs at a time. A second request is refused rather than queued.
        if (downloading) {
            setToast("还有一首正在下载")
            return
        }
        val quality = tier ?: prefs.getDownloadQuality()
        // These arguments are positional, in the order lyric, translation, romanisation, cover.
        val opts = TagWriter.Opts(
            prefs.getWriteLyric(),
            prefs.getWriteTrans(),
            prefs.getWriteRoma(),
            prefs.getWriteCover(),
        )
        setDownloading(true)
        setDownloadProgress(0f)
        setDownloadLabel("准备下载…")
        viewModelScope.launch {
            try {
                val r = Downloader.download(getApplication<Application>(), song, quality, opts) { progress, label ->
                    setDownloadProgress(progress)
                    setDownloadLabel(label)
                }
                setToast(r.message)
                if (r.ok) {
                    // When the downloader reports no quality, the history keeps the label of the
                    // tier that was requested.
                    val label = if (r.quality.isBlank()) quality.label else r.quality
                    prefs.addDownload(DownloadRecord(song, label, r.message, System.currentTimeMillis(), true))
                }
            } catch (e: Exception) {
                setToast(e.message ?: "下载失败")
            } finally {
                setDownloading(false)
                setDownloadProgress(0f)
                setDownloadLabel("")
            }
        }
    }

    // 播放器回到进入前的页面；个人中心/下载历史/日志/隐私回设置页；屏蔽管理回本地音乐；
    // 登录页回到打开它的页面。
    fun back() {
        setScreen(
            when (screen) {
                Screen.PLAYER -> playerReturn
                Screen.PROFILE, Screen.DOWNLOAD_HISTORY, Screen.DEBUG_LOG, Screen.PRIVACY -> Screen.SETTINGS
                Screen.LOCAL_BLOCK -> Screen.LOCAL_MUSIC
                Screen.PLATFORM_LOGIN -> {
                    // The login source is cleared on the way out, so the login page does not stay
                    // bound to the old platform.
                    setPlatformLoginSource(null)
                    platformLoginReturn
                }
                else -> Screen.HOME
            },
        )
    }

    /**
     * BRASATIA is always listed before PLATFORM. Only WY, QQ and KG songs can get a platform
     * target, and only while logged in to that platform.
     */
    fun favTargetsFor(song: Song): List<FavTarget> {
        val targets = ArrayList<FavTarget>(2)
        if (prefs.getToken().isNotBlank()) targets.add(FavTarget.BRASATIA)
        if (
            (song.source == MusicSource.WY || song.source == MusicSource.QQ || song.source == MusicSource.KG) &&
            isPlatformLoggedIn(song.source)
        ) {
            targets.add(FavTarget.PLATFORM)
        }
        return targets
    }

    fun dismissCkImport() {
        setCkImportSource(null)
    }

    val loadingMore: Boolean get() = loadingMoreState.value
    val hasMore: Boolean get() = hasMoreState.value
    val pageNo: Int get() = pageNoState.value
    val hotTitle: String get() = hotTitleState.value
    val hotWords: List<String> get() = hotWordsState.value
    val hotSongs: List<Song> get() = hotSongsState.value
    val hotLoading: Boolean get() = hotLoadingState.value
    val homePlatform: MusicSource get() = prefs.getHomePlatform()
    val homeTabIndex: Int get() = homeTabIndexState.value
    val activePlaylist: Playlist? get() = activePlaylistState.value
    val current: Song? get() = currentState.value
    val duration: Long get() = durationState.value
    val lyrics: List<LyricLine> get() = lyricsState.value
    val lyricLoading: Boolean get() = lyricLoadingState.value
    val favorites: List<Song> get() = favoritesState.value
    val favLoading: Boolean get() = favLoadingState.value
    val favTargetSong: Song? get() = favTargetSongState.value
    val accountBusy: Boolean get() = accountBusyState.value
    val platformLoginSource: MusicSource? get() = platformLoginSourceState.value
    val kgQr: PlatformApi.KgQr? get() = kgQrState.value
    val kgQrStatus: Int get() = kgQrStatusState.value
    val kgQrBusy: Boolean get() = kgQrBusyState.value
    val kgPhone: String? get() = kgPhoneState.value
    val kgCodeSent: Boolean get() = kgCodeSentState.value
    val kgCountdown: Int get() = kgCountdownState.value
    val kgLoginBusy: Boolean get() = kgLoginBusyState.value
    val kgLoginTip: String? get() = kgLoginTipState.value
    val kgVerifyUrl: String? get() = kgVerifyUrlState.value
    val kgAccounts: List<KgAuth.Account> get() = kgAccountsState.value
    val ckImportSource: MusicSource? get() = ckImportSourceState.value
    val platformLibSource: MusicSource? get() = platformLibSourceState.value
    val platformPlaylists: List<PlatformApi.UserPlaylist> get() = platformPlaylistsState.value
    val platformLibLoading: Boolean get() = platformLibLoadingState.value
    val platformLibError: String? get() = platformLibErrorState.value
    val downloading: Boolean get() = downloadingState.value
    val downloadProgress: Float get() = downloadProgressState.floatValue
    val downloadLabel: String get() = downloadLabelState.value
    val error: String? get() = errorState.value
    val menuSong: Song? get() = menuSongState.value

    private val localSongsState = mutableStateOf(emptyList<Song>())
    private val localLoadingState = mutableStateOf(false)
    private val localBlockedState = mutableStateOf(emptyList<BlockedLocalSong>())

    val localSongs: List<Song> get() = localSongsState.value
    val localLoading: Boolean get() = localLoadingState.value
    val localBlocked: List<BlockedLocalSong> get() = localBlockedState.value

    fun blockLocalSong(song: Song) {
        // Blocking is keyed by uri, so a song without one cannot be blocked.
        if (song.uri.isBlank()) {
            setToast("这首本地歌曲没有可用地址")
            return
        }
        prefs.blockLocalUri(song.uri)
        // Every change to the block or allow lists reloads the local library, so the list reflects
        // the new filter.
        loadLocalMusic(true)
        setToast("已屏蔽：${song.name}（可在屏蔽管理里加回来）")
    }

    fun allowLocalSong(uri: String) {
        prefs.allowLocalUri(uri)
        loadLocalMusic(true)
        setToast("已加回来")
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
        setToast("已撤销全部加回")
    }

}
