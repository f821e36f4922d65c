package com.brasatia.music.ui

import android.os.SystemClock
import androidx.compose.runtime.mutableStateMapOf
import androidx.lifecycle.a_2
import androidx.lifecycle.viewModelScope
import com.brasatia.music.data.DebugLog
import com.brasatia.music.data.MusicApi
import com.brasatia.music.data.MusicSource
import com.brasatia.music.data.PlatformApi
import com.brasatia.music.data.PlatformSession
import com.brasatia.music.data.PlayMode
import com.brasatia.music.data.Playlist
import com.brasatia.music.data.Prefs
import com.brasatia.music.data.QualityTier
import com.brasatia.music.data.Song
import com.brasatia.music.data.UpdateApi
import kotlinx.coroutines.launch
import s1.o_2

class MusicViewModel(
    private val prefs: Prefs,
    private val player: o_2,
) : a_2() {

    private val favoriteKeys = mutableStateMapOf<String, Boolean>()
    private var queueAnchor = 0
    private var updateDialogManual = false

    private suspend fun fetchFavorites(token: String) {
        runCatching {
            val songs = MusicApi.favorites(token)
            setFavorites(songs)
            songs.associate { "${it.id}#${it.source.key}" to true }
        }.onSuccess {
            favoriteKeys.clear()
            it.forEach { (k, v) -> favoriteKeys[k] = v }
        }.onFailure {
            setFavorites(emptyList())
            favoriteKeys.clear()
        }
        // This runs on both success and failure, so the loading flag is always cleared.
        setFavLoading(false)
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
        setToast("已恢复默认屏蔽规则")
    }

    fun removeLocalBlockWord(word: String) {
        prefs.removeLocalBlockWord(word)
        loadLocalMusic(true)
    }

    fun removeImportedPlaylist(id: String) {
        prefs.removeKgImported(id)
        // A liked playlist stays in the list even when its id matches.
        setPlatformPlaylists(platformPlaylists.filterNot { it.id == id && !it.isLiked })
    }

    fun openPlaylist(p: Playlist) {
        setActivePlaylist(p)
        setPlaylistSongs(p.songs)
        setPlaylistLoading(p.songs.isEmpty())
        go(Screen.PLAYLIST)
        if (p.songs.isEmpty()) viewModelScope.launch { loadPlaylistSongs(p) }
    }

    fun openSearch() {
        setScreen(Screen.SEARCH)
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
            setFavorites(emptyList())
            favoriteKeys.clear()
            return
        }
        setFavLoading(true)
        viewModelScope.launch { fetchFavorites(token) }
    }

    fun openSongMenu(song: Song) {
        setMenuSong(song)
    }

    fun openUpdateLog() {
        if (updateInfo != null) {
            updateDialogManual = true
            // The dialog shows the current-version view when no update is available.
            setUpdateDialogCurrent(updateInfo?.hasUpdate != true)
            setUpdateDialog(true)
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
        val song = Song(id = songId, name = "", artist = "", album = "", cover = "", durationSec = 0, source = src)
        setQueue(listOf(song))
        go(Screen.PLAYER)
        start(song, 0L, tierOverride = tier)
        DebugLog.i("DEEPLINK", "外部调用 platform=${src.key} quality=$tier id=$songId")
        return true
    }

    fun playKw(rawInput: String, quality: String) {
        val mid = extractMid(rawInput) ?: run {
            setError("无法识别酷我歌曲 ID"); return
        }
        val tier = when (quality) {
            "320k" -> QualityTier.HIGH
            "master" -> QualityTier.MASTER
            "flac" -> QualityTier.LOSSLESS
            else -> QualityTier.STANDARD
        }
        val s = Song(id = mid, name = "酷我歌曲 $mid", artist = "本地解密", album = "", cover = "", durationSec = 0, source = MusicSource.KW)
        // An empty queue makes next/prev fall back to results.
        setQueue(emptyList())
        // Unrecognised quality strings map to STANDARD, and the chosen tier is saved as the
        // default.
        if (prefs.quality != tier) prefs.updateQuality(tier)
        start(s, startPos = 0L)
    }

    fun playLocal(song: Song) {
        setQueue(localSongs)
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
        setQueue(list); start(song, startPos = 0L)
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

}
