/*
 * Sends every online request the app makes: search, suggestions, playlists and lyrics go to a
 * per-source host under /api/, and stream links go to BASE. All traffic goes through get, which
 * runs on Dispatchers.IO, adds the headers and throws on a non-2xx status. platform and stream
 * then parse the body and throw the server msg unless code is 200. songs and playlists turn the
 * returned arrays into model objects, and cacheLyric keeps finished lyrics in lyricCache.
 */
package com.brasatia.music.data

import com.brasatia.music.core.NativeLib
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * 在线接口：取链走自家服务（[BASE]），搜索、联想、歌词、歌单直接请求各平台。
 */
object Api {
    /**
     * A getter, so NativeLib is asked again on every read; appAuthHeaders and stream both build on
     * it.
     */
    val BASE: String get() = NativeLib.getApiBase()

    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /** 联想词：label 展示，query 用于搜索，kind = song / singer / album / kw。 */
    data class Suggest(val text: String, val label: String, val query: String, val kind: String)

    /** 各平台接口主机（本地源无在线接口）。 */
    private fun host(src: MusicSource): String = when (src) {
        MusicSource.QS -> "https://api.qishui.com"
        MusicSource.KW -> "https://www.kuwo.cn"
        MusicSource.WY -> "https://music.163.com"
        MusicSource.KG -> "https://m.kugou.com"
        // LOCAL maps to the same host as QQ. get compares each URL with this QQ host string to
        // decide whether to attach qqCookie.
        MusicSource.QQ, MusicSource.LOCAL -> "https://u.y.qq.com"
    }

    /**
     * Volatile, so a cookie set on one thread is seen by get on an IO thread; blank means no
     * Cookie header is sent.
     */
    @Volatile private var qqCookie = ""

    fun setQqCookie(cookie: String) { qqCookie = cookie }

    /** 自家服务的请求头。 */
    fun appAuthHeaders(url: String): Map<String, String> =
        if (url.startsWith(BASE)) mapOf("X-Xh-Client" to "xhapp/1.0.0") else emptyMap()

    fun httpsCover(url: String): String =
        if (url.startsWith("http://", ignoreCase = true)) "https://" + url.substring(7) else url

    /**
     * The body is read fully into a string, and a missing body gives "". A non-2xx status throws
     * IllegalStateException, for example HTTP 404.
     */
    suspend fun get(url: String): String = withContext(Dispatchers.IO) {
        val req = Request.Builder().url(url)
            .header("User-Agent", "BrasatiaMusic/1.0.0 (Android)")
            .apply { appAuthHeaders(url).forEach { (n, v) -> header(n, v) } }
            .apply { if (qqCookie.isNotBlank() && url.startsWith(host(MusicSource.QQ))) header("Cookie", qqCookie) }
            .build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) error("HTTP ${resp.code}")
            resp.body?.string().orEmpty()
        }
    }

    /** 平台接口：拼查询参数，code != 200 抛出 msg。 */
    private suspend fun platform(src: MusicSource, path: String, vararg params: Pair<String, Any>): JSONObject {
        // Values go through toString and are URL-encoded, so search for page 2 requests
        // host/api/search?keyword=…&page=2&limit=20.
        val url = "${host(src)}/api/$path".toHttpUrl().newBuilder()
            .apply { params.forEach { (k, v) -> addQueryParameter(k, v.toString()) } }.build().toString()
        val json = JSONObject(get(url))
        // A missing code reads as 0 and also fails. With a blank msg the text carries the code,
        // for example 请求失败（0）.
        if (json.optInt("code") != 200) error(json.optString("msg").ifBlank { "请求失败（${json.optInt("code")}）" })
        return json
    }

    /**
     * Also used by PlatformApi. Null input gives an empty list. Non-object entries and entries
     * with a blank id are skipped, so the result can be shorter than the array. A missing duration
     * becomes 0.
     */
    internal fun songs(arr: JSONArray?, src: MusicSource): List<Song> {
        if (arr == null) return emptyList()
        val out = ArrayList<Song>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val id = o.optString("id"); if (id.isBlank()) continue
            out += Song(id, o.optString("name"), o.optString("artist"), o.optString("album"),
                httpsCover(o.optString("cover")), o.optLong("duration", 0L), src)
        }
        return out
    }

    private fun playlists(arr: JSONArray?, src: MusicSource): List<Playlist> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            Playlist(o.optString("id"), o.optString("name"), httpsCover(o.optString("cover")), src,
                o.optInt("songCount"), o.optLong("playCount"))
        }
    }

    /** 搜索一页：返回 (歌曲, 是否还有下一页)。 */
    suspend fun search(src: MusicSource, kw: String, page: Int): Pair<List<Song>, Boolean> {
        val json = platform(src, "search", "keyword" to kw, "page" to page, "limit" to 20)
        return songs(json.optJSONArray("songs"), src) to json.optBoolean("more")
    }

    suspend fun suggest(src: MusicSource, kw: String): List<Suggest> {
        val arr = platform(src, "suggest", "keyword" to kw).optJSONArray("list") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            Suggest(o.optString("text"), o.optString("label"), o.optString("query"), o.optString("kind"))
        }
    }

    suspend fun hot(src: MusicSource): HotData = hotFor(src)

    suspend fun homeRecommend(src: MusicSource): RecommendData = homeRecommendFor(src)

    suspend fun recommend(src: MusicSource): RecommendData = homeRecommend(src)

    suspend fun playlistSongs(p: Playlist): List<Song> = playlistSongsFor(p)

    suspend fun wyPlaylists(limit: Int): List<Playlist> =
        playlists(platform(MusicSource.WY, "playlists", "limit" to limit).optJSONArray("playlists"), MusicSource.WY)

    suspend fun kgPlaylists(limit: Int): List<Playlist> =
        playlists(platform(MusicSource.KG, "playlists", "limit" to limit).optJSONArray("playlists"), MusicSource.KG)

    suspend fun qqTopSongs(topId: Int, limit: Int): List<Song> =
        songs(platform(MusicSource.QQ, "top", "topId" to topId, "limit" to limit).optJSONArray("songs"), MusicSource.QQ)

    suspend fun wyPlaylistSongs(id: String): List<Song> =
        songs(platform(MusicSource.WY, "playlist", "id" to id).optJSONArray("songs"), MusicSource.WY)

    suspend fun kgPlaylistSongs(id: String): List<Song> =
        songs(platform(MusicSource.KG, "playlist", "id" to id).optJSONArray("songs"), MusicSource.KG)

    /** 取链（自家服务）：失败抛出服务端 msg。 */
    suspend fun resolveStream(song: Song, tier: QualityTier): StreamInfo =
        stream("lx/api/url", "", song, tier)

    /**
     * Query: platform, id, the tier's quality value for this source, an optional req, and the
     * fixed tags c and v. resolveStream passes an empty req, so it is left out; Downloader passes
     * "download". A non-200 code, a missing data object or a blank url each throws, so a returned
     * StreamInfo always has a url. Its other fields fall back to "" or false.
     */
    internal suspend fun stream(path: String, req: String, song: Song, tier: QualityTier): StreamInfo {
        val url = "$BASE/$path".toHttpUrl().newBuilder()
            .addQueryParameter("platform", song.source.key).addQueryParameter("id", song.id)
            .addQueryParameter("quality", tier.param(song.source))
            .apply { if (req.isNotBlank()) addQueryParameter("req", req) }
            .addQueryParameter("c", "xhapp").addQueryParameter("v", "1.0.0").build().toString()
        val json = JSONObject(get(url))
        if (json.optInt("code") != 200) error(json.optString("msg").ifBlank { "播放链接获取失败" })
        val d = json.optJSONObject("data") ?: error("播放链接获取失败")
        val link = d.optString("url"); if (link.isBlank()) error("播放链接获取失败")
        return StreamInfo(link, d.optString("key"), d.optString("ekey"), d.optString("format"),
            d.optString("quality"), d.optBoolean("encrypted"), song.source)
    }

    // ── 歌词 ──────────────────────────
    val lyricCache: MutableMap<String, List<LyricLine>> = ConcurrentHashMap()

    /**
     * Replaces any earlier entry for key and returns the same list, so a caller can cache and
     * return in one expression. ConcurrentHashMap lets several coroutines write at once.
     */
    fun cacheLyric(key: String, lines: List<LyricLine>): List<LyricLine> {
        lyricCache[key] = lines
        return lines
    }

    suspend fun getLyric(song: Song): List<LyricLine> = lyricFor(song)

    /** LRC 原文 + 译文 + 罗马音。 */
    private suspend fun lrcLyric(src: MusicSource, id: String): List<LyricLine> {
        // Order matters: trans is attached to the parsed LRC first, then roma to that result. A
        // blank field leaves the lines unchanged.
        val json = platform(src, "lyric", "id" to id)
        val lines = Lyrics.parseLrc(json.optString("lrc"))
        val withTrans = json.optString("trans").let { if (it.isBlank()) lines else Lyrics.attachTrans(lines, it) }
        return json.optString("roma").let { if (it.isBlank()) withTrans else Lyrics.attachRoma(withTrans, it) }
    }

    suspend fun qsLyric(id: String): List<LyricLine> = lrcLyric(MusicSource.QS, id)

    suspend fun wyLyricById(id: String): List<LyricLine> = lrcLyric(MusicSource.WY, id)

    suspend fun qqLyric(id: String, name: String, artist: String): List<LyricLine> = lrcLyric(MusicSource.QQ, id)

    /** 酷狗 KRC：逐字，[language:] 行带译文。 */
    suspend fun kgLyric(id: String): List<LyricLine> {
        val krc = platform(MusicSource.KG, "lyric", "id" to id).optString("krc")
        val lines = KgLyricLinesLambda(krc)()
        // MULTILINE lets ^ match at any line start. Without the tag, or on a Base64 or JSON error,
        // the lines from KgLyricLinesLambda are returned as they are.
        val lang = Regex("^\\[language:([^\\]]*)]", RegexOption.MULTILINE).find(krc)?.groupValues?.get(1) ?: return lines
        val rows = runCatching {
            JSONObject(String(android.util.Base64.decode(lang, android.util.Base64.DEFAULT))).optJSONArray("content")
        }.getOrNull() ?: return lines
        var out = lines
        for (i in 0 until rows.length()) {
            val o = rows.optJSONObject(i) ?: continue
            val content = o.optJSONArray("lyricContent") ?: continue
            val texts = (0 until content.length()).map { r ->
                content.optJSONArray(r)?.let { row -> (0 until row.length()).joinToString("", transform = ParseKrcAuxLambda(row)) }.orEmpty()
            }
            // type 1 = 译文，0 = 罗马音；按行号对齐
            out = out.mapIndexed { n, l ->
                val t = texts.getOrNull(n).orEmpty()
                if (o.optInt("type") == 1) l.copy(trans = t) else l.copy(roma = t)
            }
        }
        return out
    }

    /** 网易按 歌名+歌手 匹配曲目 id，未命中返回空串。 */
    suspend fun matchWyId(name: String, artist: String): String {
        // The query is trimmed, so a blank artist adds no trailing space. Only the title is
        // compared, ignoring case, and no match gives "".
        val (songs, _) = search(MusicSource.WY, "$name $artist".trim(), 1)
        return songs.firstOrNull { it.name.equals(name, ignoreCase = true) }?.id.orEmpty()
    }

    /** 网易匹配到的译文 LRC。 */
    suspend fun wyTransByMatch(name: String, artist: String, durationMs: Long): String {
        // Durations are compared only when both are positive. 215 000 against 218 500 ms matches;
        // 215 000 against 221 000 does not. No match, or no trans, gives "".
        val (songs, _) = search(MusicSource.WY, "$name $artist".trim(), 1)
        val m = songs.firstOrNull {
            it.name.equals(name, ignoreCase = true) &&
                (durationMs <= 0 || it.durationMs <= 0 || kotlin.math.abs(it.durationMs - durationMs) < 5_000)
        } ?: return ""
        return platform(MusicSource.WY, "lyric", "id" to m.id).optString("trans")
    }

    suspend fun logout(token: String) = AccountApi.logout(token)
}
