package com.brasatia.music.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brasatia.music.data.AccountApi
import com.brasatia.music.data.AuthResult
import com.brasatia.music.data.DebugLog
import com.brasatia.music.data.HotData
import com.brasatia.music.data.LocalMusic
import com.brasatia.music.data.LocalScan
import com.brasatia.music.data.MusicSource
import com.brasatia.music.data.PlatformStore
import com.brasatia.music.data.Song
import com.brasatia.music.playback.NowPlaying
import com.brasatia.music.playback.PlaybackService
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class MusicViewModel(application: Application) : AndroidViewModel(application) {
    private var hotJob: Job? = null
    private var localScanJob: Job? = null
    private var lyricJob: Job? = null
    private var playJob: Job? = null
    private var progressJob: Job? = null
    // 每个搜索源独立的热搜缓存（key = MusicSource.key）
    val hotCache = HashMap<String, HotData>()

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
        val app = getApplication<Application>()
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
            duration = durationMs,
            source = MusicSource.LOCAL,
            playUrl = uri.toString(),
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
                is AuthResult.NeedVerify -> false to result.msg
            }
        } catch (e: Exception) {
            false to (e.message ?: "注册失败")
        } finally {
            accountBusy = false
        }
    }
}
