package com.brasatia.music.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

import com.brasatia.music.data.AccountApi
import com.brasatia.music.data.Api
import com.brasatia.music.data.BlockedLocalSong
import com.brasatia.music.data.KgAuth
import com.brasatia.music.data.Lyrics
import com.brasatia.music.data.MusicSource
import com.brasatia.music.data.PlatformApi
import com.brasatia.music.data.PlatformSession
import com.brasatia.music.data.PlayMode
import com.brasatia.music.data.Prefs
import com.brasatia.music.data.RecommendData
import com.brasatia.music.data.Song
import com.brasatia.music.data.UpdateApi
import com.brasatia.music.data.XhUser
import com.brasatia.music.playback.LyricBroadcast
import com.brasatia.music.playback.NowPlaying
import com.brasatia.music.playback.PlaybackService

class MusicViewModel(application: Application) : AndroidViewModel(application) {
    private val prefs = Prefs(application)

    private var screenState by mutableStateOf(Screen.HOME)
    private var homeTabIndexState by mutableStateOf(0); val homeTabIndex: Int get() = homeTabIndexState

    private var playModeState by mutableStateOf(prefs.playMode()); val playMode: PlayMode get() = playModeState

    private val favoriteKeys = mutableStateMapOf<String, Boolean>()
    private val platformFavoriteKeys = mutableStateMapOf<String, Boolean>()
    private var favTargetSongState by mutableStateOf<Song?>(null); val favTargetSong: Song? get() = favTargetSongState

    private var platformSessionsState by mutableStateOf<Map<MusicSource, PlatformSession>>(emptyMap()); val platformSessions: Map<MusicSource, PlatformSession> get() = platformSessionsState
    private var platformLoginSourceState by mutableStateOf<MusicSource?>(null); val platformLoginSource: MusicSource? get() = platformLoginSourceState
    val kgQr: PlatformApi.KgQr? get() = kgQrState
    val kgQrStatus: Int get() = kgQrStatusState
    val kgQrBusy: Boolean get() = kgQrBusyState
    val kgVerifyUrl: String get() = kgVerifyUrlState
    val kgAccounts: List<KgAuth.Account> get() = kgAccountsState

    private var kgQrState by mutableStateOf<PlatformApi.KgQr?>(null)
    private var kgQrStatusState by mutableStateOf(0)
    private var kgQrBusyState by mutableStateOf(false)
    private var kgVerifyUrlState by mutableStateOf("")
    private var kgAccountsState by mutableStateOf<List<KgAuth.Account>>(emptyList())

    val ckImportSource: MusicSource? get() = ckImportSourceState
    val platformLibSource: MusicSource? get() = platformLibSourceState
    val platformPlaylists: List<PlatformApi.UserPlaylist> get() = platformPlaylistsState
    val platformLibLoading: Boolean get() = platformLibLoadingState
    val platformLibError: String get() = platformLibErrorState

    private var ckImportSourceState by mutableStateOf<MusicSource?>(null)
    private var platformLibSourceState by mutableStateOf<MusicSource?>(null)
    private var platformPlaylistsState by mutableStateOf<List<PlatformApi.UserPlaylist>>(emptyList())
    private var platformLibLoadingState by mutableStateOf(false)
    private var platformLibErrorState by mutableStateOf("")
    private var qqFavDirsState by mutableStateOf<List<PlatformApi.QqDir>>(emptyList())
    private var qqFavDirIdState by mutableStateOf(0L)
    private var qqFavDirsLoadingState by mutableStateOf(false)
    private var downloadingState by mutableStateOf(false)
    private val downloadProgressState = mutableFloatStateOf(0f)
    private var downloadLabelState by mutableStateOf("")
    private var updateInfoState by mutableStateOf<UpdateApi.Info?>(null)
    private var updateCheckingState by mutableStateOf(false)
    private var updateDialogCurrentState by mutableStateOf(false)
    val qqFavDirs: List<PlatformApi.QqDir> get() = qqFavDirsState
    val qqFavDirId: Long get() = qqFavDirIdState
    val qqFavDirsLoading: Boolean get() = qqFavDirsLoadingState
    val downloading: Boolean get() = downloadingState
    val downloadProgress: Float get() = downloadProgressState.floatValue
    val downloadLabel: String get() = downloadLabelState
    val updateInfo: UpdateApi.Info? get() = updateInfoState
    val updateChecking: Boolean get() = updateCheckingState
    val updateDialogCurrent: Boolean get() = updateDialogCurrentState

    private var qqCkWarningState by mutableStateOf("")
    private var menuSongState by mutableStateOf<Song?>(null)
    private var localSongsState by mutableStateOf<List<Song>>(emptyList())
    private var localLoadingState by mutableStateOf(false)
    private var localBlockedState by mutableStateOf<List<BlockedLocalSong>>(emptyList())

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
            else -> {}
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
            try {
                when (song.source) {
                    MusicSource.NETEASE -> if (wasFav) PlatformApi.removeNeteaseLike(song, session.cookie) else PlatformApi.addNeteaseLike(song, session.cookie)
                    MusicSource.KG -> if (wasFav) PlatformApi.removeKgLike(song, session.cookie) else PlatformApi.addKgLike(song, session.cookie)
                    else -> toast = "暂不支持该平台收藏"
                }
            } catch (e: Exception) {
                platformFavoriteKeys[key] = wasFav
                syncFavoriteToSession()
                toast = e.message ?: "平台收藏同步失败"
            }
        }
    }

    private fun applyRecommend(data: RecommendData) {
        recTitle = data.title
        recPlaylists = data.playlists
        recSongs = data.songs
    }

    // 收藏键：来源:歌曲 ID（酷狗 ID 统一小写）
    private fun favKey(song: Song): String {
        // KG ids are lowercased so the same song gives one key whatever case the API returns, e.g.
        // KG id "AbC1" gives "<kg key>:abc1".
        val id = if (song.source == MusicSource.KG) song.id.lowercase() else song.id
        return "${song.source.key}:$id"
    }

    // 酷狗设备标识打包
    private fun kgDevice() = KgAuth.Device(prefs.kgUuid(), prefs.kgMid(), prefs.kgDfid())

    // 记录开播时刻，并推进播放代数
    @Volatile private var playBeginAt = 0L
    @Volatile private var playbackGen = 0
    /**
     * elapsedRealtime is monotonic and unaffected by wall-clock changes. playbackGen rises once
     * per start so older work can tell it is stale.
     */
    private fun markPlayBegin() { playBeginAt = android.os.SystemClock.elapsedRealtime(); playbackGen++ }

    // 歌名归一化：去掉括号与「 - 」之后的部分，只留字母数字并转小写
    private fun normSongName(name: String) =
        name.substringBefore("(").substringBefore("（").substringBefore(" - ").filter { it.isLetterOrDigit() }.lowercase()

    private fun openFavDetail(song: Song) {
        setFavTargetSong(song)
        // QQ 平台收藏需先拉取歌单目录
        if (song.source == MusicSource.QQ && FavTarget.PLATFORM in favTargetsFor(song)) loadQqFavDirs()
    }

    // 播放令牌：seq 仍是最新一次开播时才继续，丢弃陈旧的播放意图
    private var playSeq = 0L
    /**
     * A start is alive only while no later start has replaced playSeq. Callers check this after
     * each suspension and drop the result if it returns false.
     */
    private fun startAlive(seq: Long): Boolean = seq == playSeq


    // 系统媒体卡片：推送当前歌曲信息（封面、歌名、歌手/专辑、音质）
    private fun publishNowPlaying(song: Song, source: MusicSource = song.source) {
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
        s.playing = true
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
    private fun qualityLabel(q: String): String = when (q.lowercase()) {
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
                val session = AccountApi.refresh(token)
                user = session.user
                // The session is saved only after a successful refresh. A failure keeps the old
                // token and user without telling the user.
                prefs.saveSession(session.token, session.user, session.syncedAt)
            } catch (_: Exception) { }
        }
    }

    private fun setCkImportSource(value: MusicSource?) { ckImportSourceState = value }
    private fun setDownloadLabel(value: String) { downloadLabelState = value }
    private fun setDownloadProgress(value: Float) { downloadProgressState.floatValue = value }
    private fun setDownloading(value: Boolean) { downloadingState = value }
    private fun setFavTargetSong(value: Song?) { favTargetSongState = value }
    private fun setHomeTabIndex(value: Int) { homeTabIndexState = value }
    private fun setKgAccounts(value: List<KgAuth.Account>) { kgAccountsState = value }
    private fun setKgQr(value: PlatformApi.KgQr?) { kgQrState = value }
    private fun setKgQrBusy(value: Boolean) { kgQrBusyState = value }
    private fun setKgQrStatus(value: Int) { kgQrStatusState = value }
    private fun setKgVerifyUrl(value: String) { kgVerifyUrlState = value }
    private fun setLocalBlocked(value: List<BlockedLocalSong>) { localBlockedState = value }
    private fun setLocalLoading(value: Boolean) { localLoadingState = value }
    private fun setLocalSongs(value: List<Song>) { localSongsState = value }
    private fun setMenuSong(value: Song?) { menuSongState = value }
    private fun setPlatformLibError(value: String) { platformLibErrorState = value }
    private fun setPlatformLibLoading(value: Boolean) { platformLibLoadingState = value }
    private fun setPlatformLibSource(value: MusicSource?) { platformLibSourceState = value }
    private fun setPlatformLoginSource(value: MusicSource?) { platformLoginSourceState = value }
    private fun setPlatformPlaylists(value: List<PlatformApi.UserPlaylist>) { platformPlaylistsState = value }
    private fun setPlatformSessions(value: Map<MusicSource, PlatformSession>) { platformSessionsState = value }
    private fun setPlayMode(value: PlayMode) { playModeState = value }
    private fun setQqCkWarning(value: String) { qqCkWarningState = value }
    private fun setQqFavDirId(value: Long) { qqFavDirIdState = value }
    private fun setQqFavDirs(value: List<PlatformApi.QqDir>) { qqFavDirsState = value }
    private fun setQqFavDirsLoading(value: Boolean) { qqFavDirsLoadingState = value }
    private fun setScreen(value: Screen) { screenState = value }
    private fun setUpdateChecking(value: Boolean) { updateCheckingState = value }
    private fun setUpdateDialogCurrent(value: Boolean) { updateDialogCurrentState = value }
    private fun setUpdateInfo(value: UpdateApi.Info?) { updateInfoState = value }

    // 蓝牙/车机歌词同步：歌词行变化时推送
    private var lastLyricIdx = -2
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

    private fun syncFavoriteToSession() {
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
    private fun syncQqCookie() { Api.setQqCookie(platformSessions[MusicSource.QQ]?.cookie.orEmpty()) }
}
