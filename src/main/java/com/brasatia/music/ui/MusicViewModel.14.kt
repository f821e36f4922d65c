package com.brasatia.music.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.exoplayer.ExoPlayer
import com.brasatia.music.data.Api
import com.brasatia.music.data.LyricLine
import com.brasatia.music.data.LyricMode
import com.brasatia.music.data.Lyrics
import com.brasatia.music.data.MusicSource
import com.brasatia.music.data.Playlist
import com.brasatia.music.data.Prefs
import com.brasatia.music.data.QualityTier
import com.brasatia.music.data.Song
import com.brasatia.music.data.XhUser
import com.brasatia.music.playback.NowPlaying
import com.brasatia.music.playback.PlaybackService
import kotlinx.coroutines.launch

class MusicViewModel(application: Application) : AndroidViewModel(application) {
    // ---- 页面 / 输入 ----
    var query by mutableStateOf("")
    var results by mutableStateOf(emptyList<Song>())
    var searching by mutableStateOf(false)
    var loadingMore by mutableStateOf(false)
    var hasMore by mutableStateOf(false)
    var pageNo by mutableStateOf(0)
    var searched by mutableStateOf(false)
    var suggestions by mutableStateOf(emptyList<Api.Suggest>())
    var suggesting by mutableStateOf(false)
    var showSuggest by mutableStateOf(false)

    // 热搜
    var hotTitle by mutableStateOf("")
    var hotWords by mutableStateOf(emptyList<String>())
    var hotSongs by mutableStateOf(emptyList<Song>())
    var hotLoading by mutableStateOf(false)

    // 首页推荐歌单
    var recTitle by mutableStateOf("")
    var recPlaylists by mutableStateOf(emptyList<com.brasatia.music.data.Playlist>())
    var recSongs by mutableStateOf(emptyList<Song>())
    var recLoading by mutableStateOf(false)

    // 正在查看的歌单
    var activePlaylist by mutableStateOf<com.brasatia.music.data.Playlist?>(null)
    var playlistSongs by mutableStateOf(emptyList<Song>())
    var playlistLoading by mutableStateOf(false)

    // ---- 播放 ----
    var current by mutableStateOf<Song?>(null)
    var queue by mutableStateOf(emptyList<Song>())
    var preparing by mutableStateOf(false)
    var prepareProgress by mutableStateOf(0f)
    var prepareStatus by mutableStateOf("")
    var isPlaying by mutableStateOf(false)
    var position by mutableStateOf(0L)
    // position 最近一次更新时刻
    var positionStamp by mutableLongStateOf(0L)
    var duration by mutableStateOf(0L)
    var playingSource by mutableStateOf<MusicSource?>(null)
    var playingQuality by mutableStateOf("")

    // 歌词
    var lyrics by mutableStateOf(emptyList<LyricLine>())
    var lyricLoading by mutableStateOf(false)

    // 用户
    var user by mutableStateOf<XhUser?>(null)
    var favorites by mutableStateOf(emptyList<Song>())
    var favLoading by mutableStateOf(false)

    var accountBusy by mutableStateOf(false)
    var profileBusy by mutableStateOf(false)

    // 设置页滚动位置
    var settingsScroll by mutableStateOf(0)

    // 酷狗手机号登录状态
    var kgPhone by mutableStateOf("")
    var kgCodeSent by mutableStateOf(false)
    var kgCountdown by mutableStateOf(0)
    var kgLoginBusy by mutableStateOf(false)
    var kgLoginTip by mutableStateOf("")

    var updateDialog by mutableStateOf(false)
    var updateDismissedCode by mutableStateOf(0)

    private var lastLyricIdx = -1

    var error by mutableStateOf<String?>(null)
    var toast by mutableStateOf<String?>(null)

    private var platformLoginReturn: Screen? = null

    val prefs = Prefs(application)
    private val player: ExoPlayer = ExoPlayer.Builder(application).build()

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
