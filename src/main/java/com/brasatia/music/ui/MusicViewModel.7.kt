package com.brasatia.music.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brasatia.music.data.DebugLog
import com.brasatia.music.data.MusicSource
import com.brasatia.music.data.PlatformApi
import com.brasatia.music.data.PlatformSession
import com.brasatia.music.data.PlatformStore
import com.brasatia.music.data.Prefs
import com.brasatia.music.data.Song
import com.brasatia.music.playback.NowPlaying
import com.brasatia.music.playback.PlaybackService
import kotlinx.coroutines.launch
import S.v_2
import s1.o_2

class MusicViewModel(application: Application) : AndroidViewModel(application) {
    lateinit var prefs: Prefs
        private set
    lateinit var player: o_2
        private set
    private var queueAnchor = -1
    private var platformLoginReturn: Screen? = null
    lateinit var favoriteKeys: v_2
        private set
    lateinit var platformFavoriteKeys: v_2
        private set

    suspend fun finishPlatformLogin(source: MusicSource, capturedCookie: String): Boolean {
        if (capturedCookie.isBlank()) return false
        var cookie = capturedCookie
        // 酷狗：落盘前先补齐 Cookie 字段
        if (source == MusicSource.KG) cookie = PlatformApi.patchKgCookie(cookie)
        if (source == MusicSource.WY) {
            val hasMusicU = cookie.contains("MUSIC_U=")
            if (!hasMusicU) {
                setToast("没拿到网易云登录态（MUSIC_U），请确认已登录后重试")
                return false
            }
        }
        // 酷狗：关键字段还不全时不落盘，提示完成登录后再试，或用手动粘贴 CK
        if (source == MusicSource.KG) {
            val preKg = PlatformApi.kgCreds(cookie)
            DebugLog.raw("KGCK", "finishPlatformLogin uid=${preKg.uid} tokenLen=${preKg.token.length} mid=${preKg.mid} dfid=${preKg.dfid} complete=${preKg.complete}")
            if (!preKg.complete) {
                setToast(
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
                setToast("网页抓到的 QQ 登录凭证已失效（可能是旧 Cookie），请重新登录，或用「手动粘贴 CK」导入刚复制的最新 Cookie")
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
        val info2 = info?.second ?: ""
        val name = info2.ifBlank { nicknameFromCookie(source, cookie) }
        val homeDfid = info?.third ?: ""
        val sess = PlatformSession(source, cookie, uid, name, homeDfid)
        // The session is persisted before the in-memory map is updated. syncQqCookie and
        // preloadFavoriteStates then read the new session.
        PlatformStore.save(getApplication<Application>(), sess)   // 落盘持久化
        platformSessions = platformSessions + (source to sess) // 内存即时可用
        syncQqCookie()
        setPlatformLoginSource(null)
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
            setPlatformLibSource(null)
            platformPlaylists = emptyList()
            setPlatformLibError(null)
            if (homeTabIndex == 1) loadHomeLibrary()
        }
        setToast("已登录${source.short}${if (sess.nickname.isNotBlank()) "：${sess.nickname}" else ""}")
        return true
    }

    /**
     * 手动粘贴登录：用户把登录后的 Cookie 粘贴进来。
     * @return 是否被接受（合法）；不合法时 toast 说明原因直接返回 false。
     */
    fun importCookie(source: MusicSource, raw: String): Boolean {
        if (source == MusicSource.QS) {
            setToast("汽水已停止支持登录与收藏，搜索和播放不受影响")
            return false
        }
        var cookie = PlatformApi.normalizeCookie(raw)
        // Patch before the blank and validity checks so looksValid sees the completed KG fields.
        if (source == MusicSource.KG) cookie = PlatformApi.patchKgCookie(cookie)
        if (cookie.isBlank()) {
            setToast("粘贴的内容是空的")
            return false
        }
        if (!PlatformApi.looksValid(source, cookie)) {
            setToast(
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
            setToast("没认出歌单 ID，请粘贴酷狗歌单的分享链接")
            return
        }
        viewModelScope.launch {
            // 读取失败一律当作 null，统一给友好提示
            val info = runCatching { PlatformApi.kgSpecialInfo(id) }.getOrNull()
            if (info == null) {
                setToast("这个歌单读不到，确认是公开歌单再试")
                return@launch
            }
            prefs.addKgImported(info)
            // 首页平台是酷狗时，立即刷新歌单列表
            if (prefs.homePlatform == MusicSource.KG) {
                // Imported entries come first, so distinctBy keeps them over existing playlists
                // with the same id.
                platformPlaylists = (prefs.kgImported + platformPlaylists).distinctBy { it.id }
                setPlatformLibError(null)
            }
            setToast("已导入《${info.name}》· ${info.songCount} 首")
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
            setToast("已开始播放")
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
        setToast("已添加到下一首播放")
    }
}
