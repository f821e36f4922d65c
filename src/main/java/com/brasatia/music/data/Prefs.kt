/*
 * Keeps the app's settings, small histories, login cache and device identifiers in one private
 * SharedPreferences file, and exposes most of them as Compose snapshot state so the UI redraws
 * when they change. Each state field is read from storage once, when the object is built. Its
 * setter is private, so only the update methods here change it, and most of them set the field and
 * then write the same value with apply(). Lists and sets are stored as newline-joined strings,
 * imported playlists as records whose fields are split by U+0001, and songs and downloads through
 * HistoryCodec. The class also sizes and clears the audio and media cache directories.
 */
package com.brasatia.music.data

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import java.io.File
import java.security.MessageDigest
import java.util.UUID

class Prefs(ctx: Context) {
    private val sp: SharedPreferences = ctx.getSharedPreferences("brasatia_settings", Context.MODE_PRIVATE)
    /**
     * Only the application context is kept, for the filesDir and cacheDir lookups, so this object
     * does not hold on to the context it was given.
     */
    private val appCtx = ctx.applicationContext

    /**
     * Falls back to WY when the key is missing; a stored key that MusicSource.of no longer
     * recognises gives QS, the fallback of MusicSource.of.
     */
    var searchSource by mutableStateOf<MusicSource>(
        sp.getString(KEY_SOURCE, null)?.let { MusicSource.of(it) } ?: MusicSource.WY,
    )
        private set

    /**
     * Unlike searchSource, a missing key is passed to MusicSource.of as null, so the default here
     * is whatever that function returns for null, not WY.
     */
    var homePlatform by mutableStateOf<MusicSource>(
        MusicSource.of(sp.getString(KEY_HOME_PLATFORM, null)),
    )
        private set

    var quality by mutableStateOf<QualityTier>(
        QualityTier.of(sp.getString(KEY_QUALITY, "lossless")),
    )
        private set
    /**
     * This reads quality.key, so the declaration must stay below quality, or its delegate is read
     * before it exists. While no download quality has been saved, each launch copies the playback
     * quality; for example, a stored quality of "lossless" gives a download quality of "lossless"
     * too.
     */
    var downloadQuality by mutableStateOf<QualityTier>(
        QualityTier.of(sp.getString(KEY_DOWNLOAD_QUALITY, quality.key)),
    )
        private set
    var writeLyric by mutableStateOf(sp.getBoolean(KEY_WRITE_LYRIC, true))
        private set
    var writeTrans by mutableStateOf(sp.getBoolean(KEY_WRITE_TRANS, true))
        private set
    var writeRoma by mutableStateOf(sp.getBoolean(KEY_WRITE_ROMA, false))
        private set
    var writeCover by mutableStateOf(sp.getBoolean(KEY_WRITE_COVER, true))
        private set
    var downloadHistory by mutableStateOf(HistoryCodec.decodeDownloads(sp.getString(KEY_DOWNLOAD_HIS, "")))
        private set
    var localBlockEnabled by mutableStateOf(sp.getBoolean(KEY_LB_ENABLED, true))
        private set
    /**
     * The default of 60 seconds matches the value that resetLocalBlockRules restores.
     */
    var localBlockShortSec by mutableStateOf(sp.getInt(KEY_LB_SHORT_SEC, 60))
        private set
    var localBlockDirs by mutableStateOf(sp.getBoolean(KEY_LB_DIRS, true))
        private set
    var localBlockKeywords by mutableStateOf(sp.getBoolean(KEY_LB_KEYWORDS, true))
        private set
    var localBlockNoMeta by mutableStateOf(sp.getBoolean(KEY_LB_NOMETA, false))
        private set
    /**
     * The words keep their insertion order. The blocked and allowed URI fields below are turned
     * into sets, so duplicate stored lines collapse.
     */
    var localBlockWords by mutableStateOf(decodeLines(sp.getString(KEY_LB_WORDS, "")))
        private set
    var localBlockedUris by mutableStateOf(decodeLines(sp.getString(KEY_LB_BLOCKED, "")).toSet())
        private set
    var localAllowedUris by mutableStateOf(decodeLines(sp.getString(KEY_LB_ALLOWED, "")).toSet())
        private set
    var lyricMode by mutableStateOf(LyricMode.of(sp.getString(KEY_LYRIC_MODE, "word")))
        private set
    var autoFallback by mutableStateOf(sp.getBoolean(KEY_FALLBACK, true))
        private set
    var autoNext by mutableStateOf(sp.getBoolean(KEY_AUTONEXT, true))
        private set
    var lyricScale by mutableStateOf(sp.getFloat(KEY_LYRIC_SCALE, 1.0f))
        private set
    var bluetoothLyric by mutableStateOf(sp.getBoolean(KEY_BT_LYRIC, false))
        private set
    var autoCheckUpdate by mutableStateOf(sp.getBoolean(KEY_AUTO_UPDATE, true))
        private set

    // 导入的酷狗歌单记录
    var kgImported by mutableStateOf(
        decodePlaylists(sp.getString(KEY_KG_IMPORTED, "")),
    )
        private set

    /**
     * The ?: guards the nullable return type of getString. A stored value is taken as it stands;
     * only updateThemeMode checks it.
     */
    var themeMode by mutableStateOf(sp.getString(KEY_THEME, "system") ?: "system")
        private set
    var debugLog by mutableStateOf(sp.getBoolean(KEY_DEBUG, false))
        private set
    var defaultFavTarget by mutableStateOf(sp.getString(KEY_FAV_TARGET, "ask") ?: "ask")
        private set
    var thirdPartyFavoriteEnabled by mutableStateOf(sp.getBoolean(KEY_THIRD_FAV, true))
        private set

    // 搜索历史(最近在前)
    var searchHistory by mutableStateOf(HistoryCodec.decodeWords(sp.getString(KEY_SEARCH_HIS, "")))
        private set

    // 试听历史(最近在前)
    var playHistory by mutableStateOf(HistoryCodec.decodeSongs(sp.getString(KEY_PLAY_HIS, "")))
        private set

    /**
     * An empty token means logged out, and cachedUser returns null in that case.
     */
    var token by mutableStateOf(sp.getString(KEY_TOKEN, "") ?: "")
        private set
    /**
     * The user field always starts as null; the constructor does not read the cached user fields,
     * and only cachedUser rebuilds a user from them.
     */
    var user: XhUser? by mutableStateOf<XhUser?>(null)
        private set

    fun updateSource(v: MusicSource) {
        searchSource = v
        // apply() changes the in-memory SharedPreferences at once and writes to disk in the
        // background, so a read straight after already sees the new value.
        sp.edit().putString(KEY_SOURCE, v.key).apply()
    }

    fun updateHomePlatform(v: MusicSource) {
        homePlatform = v
        sp.edit().putString(KEY_HOME_PLATFORM, v.key).apply()
    }

    fun updateQuality(v: QualityTier) {
        quality = v
        sp.edit().putString(KEY_QUALITY, v.key).apply()
    }

    fun updateDownloadQuality(v: QualityTier) {
        downloadQuality = v
        sp.edit().putString(KEY_DOWNLOAD_QUALITY, v.key).apply()
    }

    /** 是否把歌词写入下载文件。 */
    fun updateWriteLyric(v: Boolean) {
        writeLyric = v
        sp.edit().putBoolean(KEY_WRITE_LYRIC, v).apply()
    }

    /** 歌词里是否包含翻译。 */
    fun updateWriteTrans(v: Boolean) {
        writeTrans = v
        sp.edit().putBoolean(KEY_WRITE_TRANS, v).apply()
    }

    /** 歌词里是否包含音译/罗马音。 */
    fun updateWriteRoma(v: Boolean) {
        writeRoma = v
        sp.edit().putBoolean(KEY_WRITE_ROMA, v).apply()
    }

    /** 是否在下载文件里内嵌封面。 */
    fun updateWriteCover(v: Boolean) {
        writeCover = v
        sp.edit().putBoolean(KEY_WRITE_COVER, v).apply()
    }

    /** 记一条下载(同一首去旧,最近在前,最多 200)。 */
    fun addDownload(rec: DownloadRecord) {
        // The identity is id plus source. For example, with history [A, B, C] a new record for B
        // gives [B', A, C], while the same id from another source is kept. take(200) drops the
        // oldest records.
        downloadHistory =
            (listOf(rec) + downloadHistory.filterNot { it.song.id == rec.song.id && it.song.source == rec.song.source }).take(200)
        sp.edit().putString(KEY_DOWNLOAD_HIS, HistoryCodec.encodeDownloads(downloadHistory)).apply()
    }

    /** 清空下载历史(不删文件,只清记录)。 */
    fun clearDownloadHistory() {
        downloadHistory = emptyList()
        // Removing the key, instead of writing an empty list, means the next launch decodes the ""
        // default.
        sp.edit().remove(KEY_DOWNLOAD_HIS).apply()
    }

    fun updateLocalBlockEnabled(v: Boolean) {
        localBlockEnabled = v
        sp.edit().putBoolean(KEY_LB_ENABLED, v).apply()
    }

    fun updateLocalBlockShortSec(v: Int) {
        localBlockShortSec = v
        sp.edit().putInt(KEY_LB_SHORT_SEC, v).apply()
    }

    fun updateLocalBlockDirs(v: Boolean) {
        localBlockDirs = v
        sp.edit().putBoolean(KEY_LB_DIRS, v).apply()
    }

    fun updateLocalBlockKeywords(v: Boolean) {
        localBlockKeywords = v
        sp.edit().putBoolean(KEY_LB_KEYWORDS, v).apply()
    }

    fun updateLocalBlockNoMeta(v: Boolean) {
        localBlockNoMeta = v
        sp.edit().putBoolean(KEY_LB_NOMETA, v).apply()
    }

    fun addLocalBlockWord(word: String) {
        // Words are stored joined by newlines, so an inner newline would split one word into two
        // on reload; "a\nb" is stored as "a b".
        val w = word.trim().replace("\n", " ")
        // The duplicate check ignores case: after "live", adding "Live" does nothing.
        if (w.isBlank() || localBlockWords.any { it.equals(w, ignoreCase = true) }) return
        localBlockWords = localBlockWords + w
        sp.edit().putString(KEY_LB_WORDS, localBlockWords.joinToString("\n")).apply()
    }

    fun removeLocalBlockWord(word: String) {
        // Removal matches exactly and is case-sensitive, so the caller passes the stored spelling.
        localBlockWords = localBlockWords.filterNot { it == word }
        sp.edit().putString(KEY_LB_WORDS, localBlockWords.joinToString("\n")).apply()
    }

    fun allowLocalUri(uri: String) {
        if (uri.isBlank()) return
        // The URI is moved from the blocked set to the allowed set, so it is never in both. Both
        // keys go through one editor and are saved together.
        val nextAllowed = localAllowedUris + uri
        val nextBlocked = localBlockedUris - uri
        localAllowedUris = nextAllowed
        localBlockedUris = nextBlocked
        sp.edit()
            .putString(KEY_LB_ALLOWED, nextAllowed.joinToString("\n"))
            .putString(KEY_LB_BLOCKED, nextBlocked.joinToString("\n"))
            .apply()
    }

    /**
     * This mirrors allowLocalUri: the URI is added to the blocked set, taken out of the allowed
     * set, and both sets are saved in one apply().
     */
    fun blockLocalUri(uri: String) {
        if (uri.isBlank()) return
        val nextBlocked = localBlockedUris + uri
        val nextAllowed = localAllowedUris - uri
        localBlockedUris = nextBlocked
        localAllowedUris = nextAllowed
        sp.edit()
            .putString(KEY_LB_BLOCKED, nextBlocked.joinToString("\n"))
            .putString(KEY_LB_ALLOWED, nextAllowed.joinToString("\n"))
            .apply()
    }

    /**
     * Removing a URI that is not in the set leaves it unchanged, but the set is still written
     * back.
     */
    fun unblockLocalUri(uri: String) {
        val next = localBlockedUris - uri
        localBlockedUris = next
        sp.edit().putString(KEY_LB_BLOCKED, next.joinToString("\n")).apply()
    }

    fun disallowLocalUri(uri: String) {
        val next = localAllowedUris - uri
        localAllowedUris = next
        sp.edit().putString(KEY_LB_ALLOWED, next.joinToString("\n")).apply()
    }

    fun clearLocalAllowedUris() {
        localAllowedUris = emptySet()
        sp.edit().remove(KEY_LB_ALLOWED).apply()
    }

    /**
     * Each update call runs its own apply(). The blocked and allowed URI sets are left as they
     * are; only the toggles, the seconds and the custom words are reset.
     */
    fun resetLocalBlockRules() {
        updateLocalBlockEnabled(true)
        updateLocalBlockShortSec(60)
        updateLocalBlockDirs(true)
        updateLocalBlockKeywords(true)
        updateLocalBlockNoMeta(false)
        localBlockWords = emptyList()
        sp.edit().remove(KEY_LB_WORDS).apply()
    }

    /**
     * Builds a snapshot of the current state each time it is called. Later changes to the settings
     * do not reach a Config that was already built.
     */
    fun localBlockConfig(): LocalBlock.Config =
        LocalBlock.Config(
            enabled = localBlockEnabled,
            shortSec = localBlockShortSec,
            dirsEnabled = localBlockDirs,
            keywordsEnabled = localBlockKeywords,
            noMetaEnabled = localBlockNoMeta,
            customWords = localBlockWords,
            blockedUris = localBlockedUris,
            allowedUris = localAllowedUris,
        )

    /** 歌词逐字/逐词 vs 逐句。 */
    fun updateLyricMode(v: LyricMode) {
        lyricMode = v
        sp.edit().putString(KEY_LYRIC_MODE, v.key).apply()
    }

    /** 自动回退开关。 */
    fun updateAutoFallback(v: Boolean) {
        autoFallback = v
        sp.edit().putBoolean(KEY_FALLBACK, v).apply()
    }

    /** 当前播完自动播下一项。 */
    fun updateAutoNext(v: Boolean) {
        autoNext = v
        sp.edit().putBoolean(KEY_AUTONEXT, v).apply()
    }

    /** 歌词字号系数(默认 1.0)。 */
    fun updateLyricScale(v: Float) {
        lyricScale = v
        sp.edit().putFloat(KEY_LYRIC_SCALE, v).apply()
    }

    /** 蓝牙歌词开关。 */
    fun updateBluetoothLyric(v: Boolean) {
        bluetoothLyric = v
        sp.edit().putBoolean(KEY_BT_LYRIC, v).apply()
    }

    /** 自动检查更新开关。 */
    fun updateAutoCheckUpdate(v: Boolean) {
        autoCheckUpdate = v
        sp.edit().putBoolean(KEY_AUTO_UPDATE, v).apply()
    }

    /** 上次检查更新的时间戳。 */
    fun lastUpdateCheck(): Long = sp.getLong(KEY_LAST_CHECK, 0L)
    /**
     * The timestamp is stored exactly as the caller passes it, so its unit is the caller's.
     * lastUpdateCheck returns 0 until this has been called.
     */
    fun markUpdateChecked(now: Long) {
        sp.edit().putLong(KEY_LAST_CHECK, now).apply()
    }

    /** 已读说明的版本 code。 */
    fun seenNotesCode(): Int = sp.getInt("seen_notes_code", 0)
    /**
     * This uses the same literal key as seenNotesCode; both must change together.
     */
    fun markNotesSeen(code: Int) {
        sp.edit().putInt("seen_notes_code", code).apply()
    }

    /** 上次播放位置。 */
    fun lastPosition(): Long = sp.getLong(KEY_LAST_POS, 0L)

    // ── 媒体缓存 ──
    /** 媒体缓存上限(MB,默认 1024)。 */
    fun mediaCacheMb(): Int = sp.getInt(KEY_MEDIA_CACHE_MB, 1024)
    /**
     * There is no state field for this value, so readers call mediaCacheMb each time and Compose
     * does not see the change.
     */
    fun updateMediaCacheMb(v: Int) {
        sp.edit().putInt(KEY_MEDIA_CACHE_MB, v).apply()
    }

    // ── 播放模式 + 上次播放恢复 ──
    fun playMode(): PlayMode = PlayMode.of(sp.getString(KEY_PLAY_MODE, null))
    /**
     * Like the cache limit, the play mode has no state field; playMode() reads storage on every
     * call.
     */
    fun updatePlayMode(mode: PlayMode) {
        sp.edit().putString(KEY_PLAY_MODE, mode.key).apply()
    }
    /**
     * With a null song, nothing is written and the last saved playback stays. The song is encoded
     * as a one-element list, which lastSong reads back with firstOrNull.
     */
    fun saveLastPlayback(song: Song?, queue: List<Song>, pos: Long) {
        song ?: return
        sp.edit()
            .putString(KEY_LAST_SONG, HistoryCodec.encodeSongs(listOf(song)))
            .putString(KEY_LAST_QUEUE, HistoryCodec.encodeSongs(queue))
            .putLong(KEY_LAST_POS, pos)
            .apply()
    }
    /**
     * A missing key decodes from "", and an empty result gives null.
     */
    fun lastSong(): Song? = HistoryCodec.decodeSongs(sp.getString(KEY_LAST_SONG, "")).firstOrNull()
    fun lastQueue(): List<Song> = HistoryCodec.decodeSongs(sp.getString(KEY_LAST_QUEUE, ""))

    /** 媒体缓存目录:filesDir/media/。 */
    fun mediaCacheDir(): File = File(appCtx.filesDir, "media").apply { if (!exists()) mkdirs() }

    /** 缓存占用的可读字符串(B/KB/MB/GB)。 */
    fun cacheSizeText(): String {
        // The bounds run from bytes to GB. For example, 1536 bytes gives "2 KB" (1.5 rounded by
        // %.0f) and 5,242,880 bytes gives "5.0 MB". format uses the default locale, so the decimal
        // mark may be a comma.
        val b = cacheSize()
        return when {
            b < 1024 -> "$b B"
            b < 1024 * 1024 -> "%.0f KB".format(b / 1024.0)
            b < 1024L * 1024 * 1024 -> "%.1f MB".format(b / 1024.0 / 1024.0)
            else -> "%.2f GB".format(b / 1024.0 / 1024.0 / 1024.0)
        }
    }

    // ── 搜索历史 ──
    fun addSearchWord(word: String) {
        // The word is trimmed, and an earlier entry is replaced without regard to case, keeping
        // the newest spelling. For example, ["Abc", "x"] plus "abc" gives ["abc", "x"]. The list
        // is capped at 20.
        val w = word.trim()
        if (w.isEmpty()) return
        searchHistory = (listOf(w) + searchHistory.filterNot { it.equals(w, ignoreCase = true) }).take(20)
        sp.edit().putString(KEY_SEARCH_HIS, HistoryCodec.encodeWords(searchHistory)).apply()
    }
    fun removeSearchWord(word: String) {
        // Removal matches exactly and is case-sensitive.
        searchHistory = searchHistory.filterNot { it == word }
        sp.edit().putString(KEY_SEARCH_HIS, HistoryCodec.encodeWords(searchHistory)).apply()
    }
    fun clearSearchHistory() {
        searchHistory = emptyList()
        sp.edit().remove(KEY_SEARCH_HIS).apply()
    }

    // ── 试听历史(最多 100)──
    fun addPlayHistory(song: Song) {
        // Songs with a blank id are skipped. The id-plus-source identity is the same as in
        // addDownload, and the list keeps at most 100 songs, newest first.
        if (song.id.isBlank()) return
        playHistory = (listOf(song) + playHistory.filterNot { it.id == song.id && it.source == song.source }).take(100)
        sp.edit().putString(KEY_PLAY_HIS, HistoryCodec.encodeSongs(playHistory)).apply()
    }
    fun clearPlayHistory() {
        playHistory = emptyList()
        sp.edit().remove(KEY_PLAY_HIS).apply()
    }

    /**
     * The audio directory sits under the app cache directory, which Android may clear by itself.
     * mediaCacheDir lives under filesDir instead. Both directories are created when first asked
     * for.
     */
    fun cacheDir(): File = File(appCtx.cacheDir, "audio").apply { if (!exists()) mkdirs() }
    /**
     * The total is the recursive size of both the audio and the media directories.
     */
    fun cacheSize(): Long = dirSize(cacheDir()) + dirSize(mediaCacheDir())

    fun clearCache(): Int {
        var n = 0
        // Only direct children of the audio directory are deleted. File.delete() fails on a
        // non-empty subdirectory, and the media directory is left alone, so the count can be
        // smaller than the number of files that cacheSize sees.
        cacheDir().listFiles()?.forEach { if (it.delete()) n++ }
        return n
    }

    // ── 主题模式(system / light / dark)────────────────────────────
    fun updateThemeMode(v: String) {
        // Any value outside the three allowed names becomes "system", and that replacement is what
        // gets saved.
        themeMode = if (v in listOf("system", "light", "dark")) v else "system"
        sp.edit().putString(KEY_THEME, themeMode).apply()
    }

    // ── 调试日志总开关(默认关)──
    fun updateDebugLog(v: Boolean) {
        debugLog = v
        sp.edit().putBoolean(KEY_DEBUG, v).apply()
        // The constructor reads debugLog but does not set DebugLog.enabled; only this method
        // writes it.
        DebugLog.enabled = v // 同步到运行时开关
    }

    fun updateDefaultFavTarget(v: String) {
        // Any unknown target becomes "ask", both in state and in storage.
        defaultFavTarget = if (v in listOf("ask", "brasatia", "platform", "both")) v else "ask"
        sp.edit().putString(KEY_FAV_TARGET, defaultFavTarget).apply()
    }

    fun updateThirdPartyFavoriteEnabled(v: Boolean) {
        thirdPartyFavoriteEnabled = v
        sp.edit().putBoolean(KEY_THIRD_FAV, v).apply()
    }

    // ── token / 登录 ──

    /** 登录/登出:写 token 并持久化 user,顺手缓存一份 user 字段用于启动回填。 */
    fun saveSession(token: String, user: XhUser?) {
        // The state fields change first, then five separate editors each apply one key. A null
        // user writes empty strings, not removals, and cachedUser treats those as no user. The id
        // is stored as text.
        this.token = token
        this.user = user
        sp.edit()
            .putString(KEY_TOKEN, token)
            .apply()
        sp.edit()
            .putString(KEY_UID, user?.id?.toString().orEmpty())
            .apply()
        sp.edit()
            .putString(KEY_NAME, user?.username.orEmpty())
            .apply()
        sp.edit()
            .putString(KEY_NICK, user?.nickname.orEmpty())
            .apply()
        sp.edit()
            .putString(KEY_AVATAR, user?.avatar.orEmpty())
            .apply()
    }

    /** 启动回填:从 SharedPreferences 读出 user 缓存(无网络),无 token 则不算已登录。 */
    fun cachedUser(): XhUser? {
        // Returns a user only when all three hold: a token, a uid that parses as Int and a
        // non-blank username. For example, a uid of "" gives null.
        if (token.isBlank()) return null
        val uid = sp.getString(KEY_UID, "").orEmpty().toIntOrNull() ?: return null
        val nameCache = sp.getString(KEY_NAME, "").orEmpty()
        if (nameCache.isBlank()) return null
        val nickCache = sp.getString(KEY_NICK, "").orEmpty()
        val avatarCache = sp.getString(KEY_AVATAR, "").orEmpty()
        // A blank cached nickname falls back to the username.
        return XhUser(id = uid, username = nameCache, nickname = nickCache.ifBlank { nameCache }, avatar = avatarCache)
    }

    /** 仅刷新 user(昵称/头像,不动 token)。 */
    fun updateUser(newUser: XhUser?) {
        // KEY_UID is not touched here, so the id from the last saveSession stays. A null user
        // writes an empty name, after which cachedUser returns null even though the token is kept.
        user = newUser
        sp.edit().putString(KEY_NAME, newUser?.username.orEmpty()).apply()
        sp.edit().putString(KEY_NICK, newUser?.nickname.orEmpty()).apply()
        sp.edit().putString(KEY_AVATAR, newUser?.avatar.orEmpty()).apply()
    }

    /**
     * This stores an empty token and empty user fields through saveSession instead of removing the
     * keys.
     */
    fun clearSession() = saveSession("", null)

    // ── 酷狗设备 uuid(首次自生成并持久化)──
    fun kgUuid(): String {
        // A blank stored value counts as missing. The UUID is made once and then reused, so every
        // later call returns the same value.
        var u = sp.getString(KEY_KG_UUID, null)
        if (u.isNullOrBlank()) {
            u = UUID.randomUUID().toString()
            sp.edit().putString(KEY_KG_UUID, u).apply()
        }
        return u
    }

    /** 酷狗设备 mid:uuid 的 MD5 十六进制串。 */
    fun kgMid(): String {
        // The MD5 of the UTF-8 UUID is 16 bytes. "%02x" formats each Byte as two lowercase hex
        // digits, negative bytes included, giving 32 characters. The value stays the same as long
        // as the stored UUID does.
        val digest = MessageDigest.getInstance("MD5").digest(kgUuid().toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }

    // ── 酷狗设备 dfid ──
    fun kgDfid(): String = sp.getString(KEY_KG_DFID, "") ?: ""

    /**
     * This is saved as given, and no state field tracks it.
     */
    fun setKgDfid(dfid: String) = sp.edit().putString(KEY_KG_DFID, dfid).apply()

    // ── 导入的酷狗歌单记录 ──
    fun addKgImported(p: PlatformApi.UserPlaylist) {
        // An existing entry with the same id is replaced, and the new one goes first. Unlike the
        // histories, this list has no size cap.
        kgImported = listOf(p) + kgImported.filterNot { it.id == p.id }
        sp.edit().putString(KEY_KG_IMPORTED, encodePlaylists(kgImported)).apply()
    }
    fun removeKgImported(id: String) {
        kgImported = kgImported.filterNot { it.id == id }
        sp.edit().putString(KEY_KG_IMPORTED, encodePlaylists(kgImported)).apply()
    }

    private fun dirSize(dir: File): Long {
        if (!dir.exists()) return 0
        var total = 0L
        // Subdirectories are summed recursively. A null from listFiles, such as for an unreadable
        // directory, adds nothing.
        dir.listFiles()?.forEach { f -> total += if (f.isDirectory) dirSize(f) else f.length() }
        return total
    }

    /**
     * A null or missing value gives an empty list, and blank lines are dropped after trimming.
     */
    private fun decodeLines(s: String?): List<String> =
        (s ?: "").split("\n").map { it.trim() }.filter { it.isNotEmpty() }

    private fun encodePlaylists(items: List<PlatformApi.UserPlaylist>): String =
        items.joinToString("\n") { "${it.id}\u0001${it.name}\u0001${it.cover}\u0001${it.songCount}\u0001${if (it.isMine) 1 else 0}" }

    private fun decodePlaylists(s: String?): List<PlatformApi.UserPlaylist> {
        if (s.isNullOrBlank()) return emptyList()
        return s.split("\n").mapNotNull { ln ->
            val f = ln.split("\u0001")
            // A line needs at least four fields and a non-blank id, or it is skipped. A song count
            // that is not a number becomes 0, and a missing fifth field means isMine is false.
            if (f.size < 4 || f[0].isBlank()) null else PlatformApi.UserPlaylist(
                id = f[0], name = f[1], cover = f[2], songCount = f[3].toIntOrNull() ?: 0,
                isMine = f.getOrNull(4) == "1",
            )
        }
    }

    /**
     * These strings are the storage keys. Renaming one makes the value already stored under the
     * old name unreachable, and the default is read instead.
     */
    private companion object {
        const val KEY_SOURCE = "search_source"
        const val KEY_HOME_PLATFORM = "home_platform"
        const val KEY_QUALITY = "quality"
        const val KEY_DOWNLOAD_QUALITY = "download_quality"
        const val KEY_WRITE_LYRIC = "write_lyric"
        const val KEY_WRITE_TRANS = "write_trans"
        const val KEY_WRITE_ROMA = "write_roma"
        const val KEY_WRITE_COVER = "write_cover"
        const val KEY_DOWNLOAD_HIS = "download_history"
        const val KEY_LB_ENABLED = "local_block_enabled"
        const val KEY_LB_SHORT_SEC = "local_block_short_sec"
        const val KEY_LB_DIRS = "local_block_dirs"
        const val KEY_LB_KEYWORDS = "local_block_keywords"
        const val KEY_LB_NOMETA = "local_block_nometa"
        const val KEY_LB_WORDS = "local_block_words"
        const val KEY_LB_BLOCKED = "local_block_blocked"
        const val KEY_LB_ALLOWED = "local_block_allowed"
        const val KEY_LYRIC_MODE = "lyric_mode"
        const val KEY_FALLBACK = "fallback"
        const val KEY_AUTONEXT = "auto_next"
        const val KEY_LYRIC_SCALE = "lyric_scale"
        const val KEY_BT_LYRIC = "bluetooth_lyric"
        const val KEY_AUTO_UPDATE = "auto_update"
        const val KEY_LAST_CHECK = "last_update_check"
        const val KEY_THEME = "theme_mode"
        const val KEY_DEBUG = "debug_log"
        const val KEY_FAV_TARGET = "default_fav_target"
        const val KEY_THIRD_FAV = "third_party_favorite"
        const val KEY_SEARCH_HIS = "search_history"
        const val KEY_PLAY_HIS = "play_history"
        const val KEY_TOKEN = "token"
        const val KEY_UID = "uid"
        const val KEY_NAME = "username"
        const val KEY_NICK = "nickname"
        const val KEY_AVATAR = "avatar"
        const val KEY_KG_IMPORTED = "kg_imported_playlists"
        const val KEY_KG_UUID = "kg_device_uuid"
        const val KEY_KG_DFID = "kg_device_dfid"
        const val KEY_LAST_POS = "last_pos"
        const val KEY_MEDIA_CACHE_MB = "media_cache_mb"
        const val KEY_PLAY_MODE = "play_mode"
        const val KEY_LAST_SONG = "last_song"
        const val KEY_LAST_QUEUE = "last_queue"
    }
}
