/*
 * Makes account requests to the platforms with the user's own cookie, and turns pasted cookie text
 * into one "a=1; b=2" string. cookieMap is the one parser under field, kgCreds, qqUin, looksValid
 * and detectSource. Requests go through call, which returns whatever JSON came back. ok() then
 * throws unless code is 200. Profile, validation and like calls read the code themselves and turn
 * it into null, a state enum or a LikeResult. KG QR login goes kgQrCreate, then kgQrPoll, then
 * kgCookieFromQr.
 */
package com.brasatia.music.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

/**
 * 平台账号接口：用用户自己的 Cookie 直接请求各平台（资料、歌单、我喜欢、红心），以及 Cookie 的整理与校验。
 */
object PlatformApi {
    /**
     * wyLikedSongs picks the first entry with isLiked. qqUserPlaylists sets isLiked for dirId 201
     * and isMine on every QQ entry.
     */
    data class UserPlaylist(
        val id: String,
        val name: String,
        val cover: String,
        val songCount: Int,
        val isLiked: Boolean = false,
        val isMine: Boolean = false,
    )

    /** QQ 收藏歌单：dirId 201 为「我喜欢」。 */
    data class QqDir(val dirId: Long, val tid: Long, val name: String, val count: Int)

    enum class KgCkState { VALID, EXPIRED, UNKNOWN }

    enum class QqCkState { VALID, EXPIRED, UNKNOWN }

    data class KgQr(val key: String, val image: String)

    /** 扫码状态：1 等待，2 已扫，4 已确认，0 过期。 */
    data class KgQrPoll(val status: Int, val token: String, val userid: String, val nickname: String, val avatar: String)

    data class KgCreds(val uid: String, val token: String, val mid: String, val dfid: String) {
        /**
         * Only uid and token count; mid and dfid may be blank, and tryFillKgDfid can add dfid
         * later.
         */
        val complete: Boolean get() = uid.isNotBlank() && token.isNotBlank()
    }

    /**
     * expired mirrors the platform code checked by each caller (1000 for QQ, 20017 for KG). code
     * is -1 when the request threw.
     */
    data class LikeResult(val ok: Boolean, val expired: Boolean, val code: Int)

    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    // ── Cookie ──────────────────────────
    private fun cookieMap(cookie: String): LinkedHashMap<String, String> {
        /**
         * Splits on ; and on newlines, so header text and one pair per line both parse. Only the
         * first = splits, so "k=a=b" keeps "a=b" as the value. Parts with no = or a leading = are
         * dropped. A repeated name keeps its last value but its first position.
         */
        val out = LinkedHashMap<String, String>()
        cookie.split(';', '\n').forEach { part ->
            val i = part.indexOf('=')
            if (i > 0) part.substring(0, i).trim().takeIf { it.isNotEmpty() }?.let { out[it] = part.substring(i + 1).trim() }
        }
        return out
    }

    /**
     * Keys are tried in argument order, and the first non-blank value wins. With "uin=;
     * p_uin=o12", field(c, "uin", "p_uin") gives "o12". If none match, the result is "".
     */
    private fun field(cookie: String, vararg keys: String): String {
        val m = cookieMap(cookie)
        return keys.firstNotNullOfOrNull { k -> m[k]?.takeIf { it.isNotBlank() } }.orEmpty()
    }

    /** 粘贴的 Cookie 头、逐行 key=value、JSON 对象或浏览器导出的 [{name,value}] 统一成 "a=1; b=2"。 */
    fun normalizeCookie(raw: String): String {
        val text = raw.trim().removePrefix("Cookie:").removePrefix("cookie:").trim()
        val m = LinkedHashMap<String, String>()
        when {
            // JSON errors are caught by runCatching and leave m empty, so bad JSON gives ""
            // instead of throwing. Text starting with [ or { is never split as cookie pairs.
            text.startsWith("[") -> runCatching {
                val arr = JSONArray(text)
                for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { o ->
                    val k = o.optString("name"); if (k.isNotBlank()) m[k] = o.optString("value")
                }
            }
            text.startsWith("{") -> runCatching {
                val o = JSONObject(text)
                o.keys().forEach { k -> m[k] = o.optString(k) }
            }
            else -> m.putAll(cookieMap(text))
        }
        return m.filter { it.value.isNotBlank() }.entries.joinToString("; ", transform = NormalizeCookieFormatter)
    }

    /** 合并多段 Cookie：同名取后出现的非空值。 */
    fun mergeCookies(list: List<String>): String {
        val m = LinkedHashMap<String, String>()
        // A later value overrides only if it is non-blank: "a=1; b=2" then "a=; b=3" gives a=1 and
        // b=3.
        list.forEach { c -> cookieMap(c).forEach { (k, v) -> if (v.isNotBlank()) m[k] = v } }
        return m.entries.joinToString("; ", transform = MergeCookiesFormatter)
    }

    /** 酷狗网页 Cookie 把账号放在 KuGoo=KugooID=…&t=…&NickName=… 里：展开成顶层字段。 */
    fun patchKgCookie(cookie: String): String {
        val m = cookieMap(cookie)
        // KuGoo=KugooID=42&t=abc adds KugooID=42 and token=abc. A value fills a key only if the
        // top-level key is missing or blank, so explicit top-level cookies win.
        m["KuGoo"]?.split('&')?.forEach { kv ->
            val i = kv.indexOf('=')
            if (i <= 0) return@forEach
            val k = kv.substring(0, i); val v = kv.substring(i + 1)
            val key = if (k == "t") "token" else k
            if (v.isNotBlank() && m[key].isNullOrBlank()) m[key] = v
        }
        if (m["mid"].isNullOrBlank()) m["kg_mid"]?.let { m["mid"] = it }
        if (m["dfid"].isNullOrBlank()) m["kg_dfid"]?.let { m["dfid"] = it }
        return m.entries.joinToString("; ", transform = PatchKgCookieFormatter)
    }

    fun kgCreds(cookie: String): KgCreds =
        KgCreds(field(cookie, "KugooID", "userid"), field(cookie, "token", "t"), field(cookie, "mid", "kg_mid"), field(cookie, "dfid", "kg_dfid"))

    /**
     * Strips leading o or O, then leading zeros: "o0012345" becomes "12345", and all zeros become
     * "".
     */
    fun qqUin(cookie: String): String =
        field(cookie, "uin", "p_uin", "wxuin").trimStart('o', 'O').trimStart('0')

    fun qqCredsComplete(cookie: String): Boolean =
        qqUin(cookie).isNotBlank() && field(cookie, "qm_keyst", "qqmusic_key").isNotBlank()

    /**
     * Checks only that the login fields are present, with no request; sources not listed give
     * false.
     */
    fun looksValid(src: MusicSource, cookie: String): Boolean = when (src) {
        MusicSource.WY -> field(cookie, "MUSIC_U").isNotBlank()
        MusicSource.KG -> kgCreds(cookie).complete
        MusicSource.QS -> field(cookie, "sessionid").isNotBlank()
        MusicSource.QQ -> qqCredsComplete(cookie)
        else -> false
    }

    /** 按登录字段认出粘贴内容属于哪个平台。 */
    fun detectSource(text: String): MusicSource? {
        // Pasted text is normalized first, so JSON and browser exports are recognized too. Tests
        // run top-down, so text holding both MUSIC_U and KugooID is taken as WY.
        val m = cookieMap(normalizeCookie(text))
        return when {
            "MUSIC_U" in m -> MusicSource.WY
            "KugooID" in m || "KuGoo" in m -> MusicSource.KG
            "qm_keyst" in m || "qqmusic_key" in m -> MusicSource.QQ
            "sessionid" in m -> MusicSource.QS
            else -> null
        }
    }

    fun firstNonBlank(o: JSONObject, vararg keys: String): String =
        keys.firstNotNullOfOrNull { k -> o.optString(k).takeIf { it.isNotBlank() } }.orEmpty()

    fun kgCoverOf(o: JSONObject): String =
        Api.httpsCover(firstNonBlank(o, "pic", "imgurl", "cover").replace("{size}", "400"))

    /** 酷狗签名：仓库里没有签名盐，取参数与请求体的 MD5。 */
    fun kgSignature(sortedRaw: String, body: String, plat: String): String =
        MessageDigest.getInstance("MD5").digest("$plat$sortedRaw$body".toByteArray())
            .joinToString("") { "%02x".format(it) }

    /**
     * Unlike call, the status is ignored and the raw body is returned, "" when missing. Headers
     * with the same name as an earlier one replace it, Cookie included.
     */
    suspend fun kgPostJson(url: String, body: String, cookie: String, headers: Map<String, String>): String =
        withContext(Dispatchers.IO) {
            val req = Request.Builder().url(url)
                .post(body.toRequestBody("application/json".toMediaType()))
                .header("Cookie", cookie)
                .apply { headers.forEach { (n, v) -> header(n, v) } }
                .build()
            client.newCall(req).execute().use { it.body?.string().orEmpty() }
        }

    // ── 通用请求：code 200 成功，其余原样交给调用方判断 ──
    private suspend fun call(url: String, cookie: String, form: Map<String, String>? = null): JSONObject =
        withContext(Dispatchers.IO) {
            // A null form means GET, and a blank cookie sends no Cookie header. An empty body
            // becomes "{}", which reads as code 0, so callers see a failure code instead of a
            // parse error. Non-JSON text still throws.
            val req = Request.Builder().url(url)
                .header("User-Agent", "BrasatiaMusic/1.0.0 (Android)")
                .apply { if (cookie.isNotBlank()) header("Cookie", cookie) }
                .apply { if (form != null) post(FormBody.Builder().apply { form.forEach { (k, v) -> add(k, v) } }.build()) }
                .build()
            client.newCall(req).execute().use { JSONObject(it.body?.string().orEmpty().ifBlank { "{}" }) }
        }

    private fun url(base: String, vararg params: Pair<String, Any>): String =
        base.toHttpUrl().newBuilder().apply { params.forEach { (k, v) -> addQueryParameter(k, v.toString()) } }.build().toString()

    private fun JSONObject.ok(): JSONObject {
        if (optInt("code") != 200) error(optString("msg").ifBlank { "请求失败（${optInt("code")}）" })
        return this
    }

    /**
     * On code 200, missing fields come back as "". Null only means a non-200 code.
     */
    private fun profile(json: JSONObject, uidKey: String): Triple<String?, String?, String?>? =
        if (json.optInt("code") != 200) null
        else Triple(json.optString(uidKey), json.optString("nickname"), json.optString("avatar"))

    // ── 网易云 ─────────────────────────
    suspend fun wyProfile(cookie: String): Triple<String?, String?, String?>? =
        runCatching { profile(call("https://music.163.com/api/user/profile", cookie), "uid") }.getOrNull()

    suspend fun wyUserPlaylists(cookie: String, uid: String): List<UserPlaylist> {
        // ok() throws on a non-200 code. A missing array gives an empty list, and non-object
        // entries are skipped.
        val arr = call(url("https://music.163.com/api/user/playlists", "uid" to uid), cookie).ok().optJSONArray("playlists")
        return (0 until (arr?.length() ?: 0)).mapNotNull { i ->
            val o = arr!!.optJSONObject(i) ?: return@mapNotNull null
            UserPlaylist(o.optString("id"), o.optString("name"), Api.httpsCover(o.optString("cover")),
                o.optInt("songCount"), o.optBoolean("liked"), o.optBoolean("mine"))
        }
    }

    suspend fun wyPlaylistSongs(cookie: String, id: String): List<Song> =
        Api.songs(call(url("https://music.163.com/api/user/playlist", "id" to id), cookie).ok().optJSONArray("songs"), MusicSource.WY)

    /**
     * Two requests: the playlists first, then the songs of the first liked list. No liked list
     * gives an empty result.
     */
    suspend fun wyLikedSongs(cookie: String, uid: String): List<Song> =
        wyUserPlaylists(cookie, uid).firstOrNull { it.isLiked }?.let { wyPlaylistSongs(cookie, it.id) } ?: emptyList()

    suspend fun wySetLike(cookie: String, songId: String, like: Boolean): Boolean =
        runCatching {
            call("https://music.163.com/api/user/like", cookie, mapOf("id" to songId, "like" to like.toString())).optInt("code") == 200
        }.getOrDefault(false)

    // ── QQ 音乐 ────────────────────────
    suspend fun qqProfile(cookie: String): Triple<String?, String?, String?>? =
        runCatching { profile(call("https://c.y.qq.com/api/user/profile", cookie), "uin") }.getOrNull()

    suspend fun qqValidateCookie(cookie: String): QqCkState {
        // Incomplete cookies are EXPIRED without any request. Then 200 is VALID, 1000 is EXPIRED,
        // and any other code or a thrown request is UNKNOWN, so a network error is never reported
        // as expiry.
        if (!qqCredsComplete(cookie)) return QqCkState.EXPIRED
        val code = runCatching { call("https://c.y.qq.com/api/user/profile", cookie).optInt("code") }.getOrNull()
        return when (code) {
            200 -> QqCkState.VALID
            1000 -> QqCkState.EXPIRED
            else -> QqCkState.UNKNOWN
        }
    }

    suspend fun qqCookieWarning(cookie: String): String? = when (qqValidateCookie(cookie)) {
        QqCkState.EXPIRED -> "QQ 登录凭证已过期，请重新导入最新 CK 或重新登录（设置 → 平台登录）"
        else -> null
    }

    /** 收藏歌单列表（201「我喜欢」排最前）；缺 uin / qm_keyst 时为 null。 */
    suspend fun qqFavDirs(cookie: String): List<QqDir>? {
        // Null means the cookie lacks fields; a server error throws through ok().
        if (!qqCredsComplete(cookie)) return null
        val arr = call("https://c.y.qq.com/api/user/dirs", cookie).ok().optJSONArray("dirs")
        return (0 until (arr?.length() ?: 0)).mapNotNull { i ->
            val o = arr!!.optJSONObject(i) ?: return@mapNotNull null
            QqDir(o.optLong("dirId"), o.optLong("tid"), o.optString("name"), o.optInt("count"))
        }.sortedWith(QqFavDirsComparator())
    }

    /**
     * tid, not dirId, becomes the playlist id, and qqFavSongs also queries songs by tid. Covers
     * stay blank.
     */
    suspend fun qqUserPlaylists(cookie: String): List<UserPlaylist>? =
        qqFavDirs(cookie)?.map { UserPlaylist(it.tid.toString(), it.name, "", it.count, it.dirId == 201L, true) }

    suspend fun qqPlaylistSongs(cookie: String, id: String): List<Song> =
        Api.songs(call(url("https://c.y.qq.com/api/user/playlist", "id" to id), cookie).ok().optJSONArray("songs"), MusicSource.QQ)

    suspend fun qqFavSongs(cookie: String): List<Song> =
        qqFavDirs(cookie)?.firstOrNull { it.dirId == 201L }?.let { qqPlaylistSongs(cookie, it.tid.toString()) } ?: emptyList()

    /** 写入/移出收藏歌单：先按歌曲 mid 查数字 id。 */
    suspend fun qqSetLike(cookie: String, song: Song, dir: QqDir, like: Boolean): LikeResult = runCatching {
        val arr = call(url("https://c.y.qq.com/api/song/id", "mid" to song.id), "").optJSONArray("data") ?: JSONArray()
        // Ids from QqSongIdLambda are checked in order, and the first non-zero one is used, else
        // 0. The lookup above is sent without a cookie.
        val songId = (0 until arr.length()).map(QqSongIdLambda(arr)).firstOrNull { it != 0L } ?: 0L
        val code = call("https://c.y.qq.com/api/user/like", cookie,
            mapOf("songId" to songId.toString(), "dirId" to dir.dirId.toString(), "like" to like.toString())).optInt("code")
        // Any exception gives code -1 with ok and expired false.
        LikeResult(code == 200, code == 1000, code)
    }.getOrElse { LikeResult(false, false, -1) }

    // ── 汽水 ───────────────────────────
    suspend fun qsProfile(cookie: String): Triple<String?, String?, String?>? =
        runCatching { profile(call("https://api.qishui.com/api/user/profile", cookie), "uid") }.getOrNull()

    // ── 酷狗 ───────────────────────────
    /** 先用歌单接口校验登录态，已失效时为 null。 */
    suspend fun kgProfile(cookie: String): Triple<String?, String?, String?>? {
        // Only EXPIRED stops here; VALID and UNKNOWN go on to the profile request.
        if (kgValidateCookieCheck(cookie) == KgCkState.EXPIRED) return null
        return runCatching { profile(call("https://gateway.kugou.com/api/user/profile", cookie), "uid") }.getOrNull()
    }

    suspend fun kgUserPlaylists(cookie: String): List<UserPlaylist>? = kgUserPlaylistsFetch(cookie)

    /**
     * One request per playlist, one after another. A failure maps only that id to "". With
     * duplicate ids, the last cover wins.
     */
    suspend fun kgGlobalCollectCovers(list: List<UserPlaylist>, cookie: String): Map<String, String> =
        list.associate { p ->
            p.id to runCatching { Api.httpsCover(call(url("https://m.kugou.com/api/collect/cover", "id" to p.id), cookie).ok().optString("cover")) }.getOrDefault("")
        }

    suspend fun kgAlbumCover(aid: String): String =
        Api.httpsCover(call(url("https://m.kugou.com/api/album/cover", "id" to aid), "").ok().optString("cover"))

    /** 歌单曲目；fillCovers 时按专辑补缺失封面。 */
    suspend fun kgPlaylistSongs(cookie: String, id: String, fillCovers: Boolean = true): List<Song> {
        val arr = call(url("https://gateway.kugou.com/api/playlist/songs", "id" to id), cookie).ok().optJSONArray("songs")
        val list = Api.songs(arr, MusicSource.KG)
        if (!fillCovers || arr == null) return list
        val aids = (0 until arr.length()).associate { i -> arr.optJSONObject(i)?.optString("id").orEmpty() to arr.optJSONObject(i)?.optString("album_id").orEmpty() }
        // Album ids are read from the raw array, keyed by song id. distinct keeps one request per
        // album, so three songs from one album need one lookup.
        val need = list.filter { it.cover.isBlank() }.mapNotNull { aids[it.id]?.takeIf { a -> a.isNotBlank() } }.distinct()
        if (need.isEmpty()) return list
        val covers = kgFillCovers(need)
        // A song whose album cover was not found keeps its blank cover.
        return list.map { s -> if (s.cover.isBlank()) covers[aids[s.id]]?.let { s.copy(cover = it) } ?: s else s }
    }

    suspend fun kgSpecialInfo(id: String): UserPlaylist? {
        val o = call(url("https://m.kugou.com/api/special/info", "id" to id), "")
        // A non-200 code gives null instead of throwing. A blank id in the reply falls back to the
        // requested id.
        if (o.optInt("code") != 200) return null
        return UserPlaylist(o.optString("id").ifBlank { id }, o.optString("name"), Api.httpsCover(o.optString("cover")), o.optInt("songCount"))
    }

    /**
     * limit is at least 30: songCount 12 requests 30, and songCount 120 requests 120.
     */
    suspend fun kgImportedPlaylist(id: String, songCount: Int): List<Song> =
        Api.songs(call(url("https://m.kugou.com/api/special/songs", "id" to id, "limit" to songCount.coerceAtLeast(30)), "").ok().optJSONArray("songs"), MusicSource.KG)

    suspend fun kgSetLike(cookie: String, song: Song, like: Boolean): LikeResult = runCatching {
        val code = call("https://gateway.kugou.com/api/like", cookie, mapOf("id" to song.id, "like" to like.toString())).optInt("code")
        LikeResult(code == 200, code == 20017, code)
    }.getOrElse { LikeResult(false, false, -1) }

    suspend fun kgQrCreate(mid: String, dfid: String): KgQr? {
        val o = call(url("https://login-user.kugou.com/api/qr/create", "mid" to mid, "dfid" to dfid), "")
        // Null when the code is not 200 or no key came back.
        if (o.optInt("code") != 200 || o.optString("key").isBlank()) return null
        return KgQr(o.optString("key"), o.optString("image"))
    }

    suspend fun kgQrPoll(key: String, mid: String, dfid: String): KgQrPoll {
        val o = call(url("https://login-user.kugou.com/api/qr/poll", "key" to key, "mid" to mid, "dfid" to dfid), "").ok()
        return KgQrPoll(o.optInt("status"), o.optString("token"), o.optString("userid"), o.optString("nickname"), o.optString("avatar"))
    }

    /**
     * NickName is URL-encoded in UTF-8, so spaces and ; cannot split the cookie: "A B" becomes
     * "A+B". Blank values are left out. The key names match what kgCreds reads.
     */
    fun kgCookieFromQr(userid: String, token: String, mid: String, dfid: String, nickname: String, avatar: String): String =
        mapOf("KugooID" to userid, "token" to token, "mid" to mid, "dfid" to dfid,
            "NickName" to java.net.URLEncoder.encode(nickname, "UTF-8"), "avatar" to avatar)
            .filter { it.value.isNotBlank() }.entries.joinToString("; ", transform = PatchKgCookieFormatter)

    /** 粘贴的酷狗 Cookie 缺 dfid 时登记设备补上。 */
    suspend fun tryFillKgDfid(cookie: String): String {
        val c = kgCreds(cookie)
        // A cookie that already has dfid is returned untouched. Otherwise a device is registered
        // with uuid "-" and the cookie's mid. A failure or a blank answer keeps the cookie as it
        // was, and mergeCookies appends dfid at the end.
        if (c.dfid.isNotBlank()) return cookie
        val dfid = withContext(Dispatchers.IO) { runCatching { KgAuth.registerDevice(KgAuth.Device("-", c.mid, "")) }.getOrNull() }
        return if (dfid.isNullOrBlank()) cookie else mergeCookies(listOf(cookie, "dfid=$dfid"))
    }

    /**
     * Only WY, KG and QQ have track requests; any other source gives an empty list.
     */
    suspend fun playlistTracks(src: MusicSource, id: String, cookie: String, songCount: Int): List<Song> = when (src) {
        MusicSource.WY -> wyPlaylistSongs(cookie, id)
        MusicSource.KG -> kgPlaylistSongs(cookie, id)
        MusicSource.QQ -> qqPlaylistSongs(cookie, id)
        else -> emptyList()
    }
}
