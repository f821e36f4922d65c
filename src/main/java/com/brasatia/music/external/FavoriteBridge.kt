/*
 * Answers third-party favorite requests with JSON envelopes: listing a platform's favorite songs,
 * reporting one song's state, and writing a like or unlike to the Brasatia account, the platform
 * account or both. Each public entry point checks the enabled switch, resolves the platform and
 * target through FavoriteProtocol, loads the token and platform session, then reads favorites
 * through the two cached fetchers. Both caches live on this object and are read and written under
 * its monitor. Successful writes clear the affected cache, so the next read goes to the network.
 */
package com.brasatia.music.external

import android.content.Context
import com.brasatia.music.data.AccountApi
import com.brasatia.music.data.DebugLog
import com.brasatia.music.data.MusicSource
import com.brasatia.music.data.PlatformApi
import com.brasatia.music.data.PlatformSession
import com.brasatia.music.data.PlatformStore
import com.brasatia.music.data.Prefs
import com.brasatia.music.data.Song
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 第三方调用的收藏桥接层：查询、枚举和写入星海账号与各平台账号的收藏。
 * 收藏列表在 IO 线程拉取，并带短 TTL 缓存（45s）。
 */
object FavoriteBridge {

    private const val CACHE_MS = 45_000L            // 收藏列表缓存时长
    private const val MAX_LIST = 500                // 单次枚举上限，防止返回过大。

    // 各平台收藏列表缓存
    private val platSongs = HashMap<MusicSource, List<Song>>()
    /**
     * Holds the time each platform list was stored. A missing entry reads as 0, which is always
     * older than CACHE_MS, so the first call for a platform fetches.
     */
    private val platAt = HashMap<MusicSource, Long>()
    // 星海收藏缓存（账号级，共享）
    private var xhSongs: List<Song> = emptyList()
    /**
     * Starts at 0, so the first non-forced read fetches. It is also reset to 0 by invalidate.
     */
    private var xhAt = 0L

    /**
     * Returns the platform's favorites. A platform with no saved session yields an empty list and
     * caches nothing. force skips the cache check but still stores the result.
     */
    private suspend fun platformSongs(ctx: Context, src: MusicSource, force: Boolean): List<Song> =
        withContext(Dispatchers.IO) {
            val sess = PlatformStore.load(ctx, src) ?: return@withContext emptyList()
            val now = System.currentTimeMillis()
            synchronized(this@FavoriteBridge) {
                // The `return@withContext` inside `let` leaves the whole fetch on a hit. Example:
                // a list stored at t=10_000 is reused for a read at t=50_000 (40s old) and
                // refetched at t=56_000.
                if (!force && now - (platAt[src] ?: 0L) < CACHE_MS) platSongs[src]?.let { return@withContext it }
            }
            val c = sess.cookie
            // A fetch error is passed on to the caller and not cached; only real results are
            // cached for CACHE_MS.
            val list = run {
                when (src) {
                    MusicSource.WY -> PlatformApi.wyLikedSongs(c, sess.uid)
                    MusicSource.KG -> {
                        // KG has no direct liked-songs call. The first playlist flagged isLiked is
                        // used, and if none exists an empty list is stored like a real result.
                        val liked = PlatformApi.kgUserPlaylists(c)?.firstOrNull { it.isLiked }
                        if (liked == null) emptyList() else PlatformApi.kgPlaylistSongs(c, liked.id, false)
                    }
                    MusicSource.QQ -> PlatformApi.qqFavSongs(c)
                    else -> emptyList()
                }
            }
            // The fetch runs outside the lock, so two concurrent misses may both fetch. The later
            // store wins.
            synchronized(this@FavoriteBridge) { platSongs[src] = list; platAt[src] = now }
            DebugLog.i("EXTFAV", "${src.short} 收藏列表 ${list.size} 首（第三方调用）")
            list
        }

    /**
     * Same cache scheme as platformSongs, but a single list for the account. A blank token
     * short-circuits to an empty list without touching the cache.
     */
    private suspend fun brasatiaSongs(ctx: Context, force: Boolean): List<Song> = withContext(Dispatchers.IO) {
        val token = Prefs(ctx).token
        if (token.isBlank()) return@withContext emptyList()
        val now = System.currentTimeMillis()
        synchronized(this@FavoriteBridge) { if (!force && now - xhAt < CACHE_MS) return@withContext xhSongs }
        val list = AccountApi.favorites(token)
        synchronized(this@FavoriteBridge) { xhSongs = list; xhAt = now }
        list
    }

    // 单平台写入收藏：返回是否成功及失败原因
    private suspend fun writePlatform(src: MusicSource, sess: PlatformSession, song: Song, like: Boolean): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        val c = sess.cookie
        when (src) {
            MusicSource.WY -> Pair(PlatformApi.wySetLike(c, song.id, like), "")
            MusicSource.KG -> {
                val r = PlatformApi.kgSetLike(c, song, like)
                // Only KG and QQ return an expired flag and a code. WY reports just a Boolean, so
                // its failure reason stays empty and the caller supplies the generic message.
                Pair(r.ok, if (r.ok) "" else if (r.expired) "酷狗登录态已失效，请在星海音乐里重新登录" else "酷狗返回错误码 ${r.code}")
            }
            MusicSource.QQ -> {
                val dirs = runCatching { PlatformApi.qqFavDirs(c) }.getOrNull()
                // If the dir listing fails or has no entry with dirId 201, a QqDir with that id is
                // built locally and the write proceeds with it.
                val d = dirs?.firstOrNull { it.dirId == 201L } ?: PlatformApi.QqDir(201L, 0L, "我喜欢", 0)
                val r = PlatformApi.qqSetLike(c, song, d, like)
                Pair(r.ok, if (r.ok) "" else if (r.expired) "QQ 登录凭证已过期，请在星海音乐里重新导入" else "QQ 返回错误码 ${r.code}")
            }
            else -> Pair(false, "${src.short}暂不支持写入收藏")
        }
    }

    // 把收藏调用的结果转成可读文本
    fun describe(r: JSONObject): String {
        // A missing code reads as -1, which counts as failure. Example: {"code":502,"msg":"x"}
        // gives "x", and an envelope with no msg gives the fallback text with the code in it.
        val code = r.optInt("code", -1)
        if (code != 0) return r.optString("msg", "调用失败（${code}）")
        val data = r.optJSONObject("data") ?: return "已完成"
        val platform = data.optString("platformLabel", data.optString("platform"))
        val parts = ArrayList<String>(2)
        // has() is checked first, so a side that was not part of the call adds nothing. A side
        // present with value false reads as cancelled.
        if (data.has("brasatia")) parts += "星海账号" + if (data.optBoolean("brasatia")) "已收藏" else "已取消"
        if (data.has("platformFav")) parts += platform + if (data.optBoolean("platformFav")) "已收藏" else "已取消"
        data.optJSONArray("errors")?.let { errors ->
            if (errors.length() > 0) parts += "失败：" + (0 until errors.length()).map { errors.optString(it) }.joinToString("；")
        }
        // With no side fields and no errors, the text falls back to the completed message.
        return parts.joinToString("，").ifBlank { "已完成" }
    }

    // list：枚举指定平台的收藏歌曲
    suspend fun list(ctx: Context, platform: String?, target: String?, limit: Int): JSONObject {
        // Every public call checks this switch first, so turning it off blocks reads as well as
        // writes.
        if (!enabled(ctx)) return err(403, "第三方收藏调用已在星海音乐设置里关闭")
        val src = FavoriteProtocol.platformOf(platform)
            ?: return err(400, "未知平台：${platform ?: ""}")
        val tgt = FavoriteProtocol.targetOf(target)
        val token = Prefs(ctx).token
        val sess = PlatformStore.load(ctx, src)
        // 两边的收藏按 favKey 合并去重
        val map = LinkedHashMap<String, Song>()
        // With tgt as both, the Brasatia songs go in first and the platform songs second. A song
        // in both keeps its first position, but its value is replaced by the platform copy.
        if (tgt != FavoriteProtocol.TARGET_PLATFORM && token.isNotBlank())
            runCatching { brasatiaSongs(ctx, false) }.getOrElse { return err(502, "星海账号收藏读取失败") }
                .forEach { s -> if (s.source == src) map[FavoriteProtocol.favKey(s.source, s.id)] = s }
        if (tgt != FavoriteProtocol.TARGET_BRASATIA && sess != null)
            runCatching { platformSongs(ctx, src, false) }.getOrElse { return err(502, "${src.short}收藏读取失败") }
                .forEach { s -> if (s.source == src) map[FavoriteProtocol.favKey(s.source, s.id)] = s }
        // Example: a limit of 0 becomes 1 and 1000 becomes 500. Only the returned array is cut,
        // and total still reports the full merged count.
        val cap = limit.coerceIn(1, MAX_LIST)
        val arr = JSONArray()
        map.values.take(cap).forEach { s ->
            arr.put(JSONObject().put("id", s.id).put("name", s.name).put("artist", s.artist)
                .put("album", s.album).put("source", s.source.key).put("durationMs", s.durationMs))
        }
        // The login flags let a caller tell an empty favorite list apart from an account that is
        // not signed in.
        return ok(JSONObject().put("platform", src.key).put("platformLabel", src.short)
            .put("target", tgt).put("total", map.size).put("songs", arr)
            .put("brasatiaLoggedIn", token.isNotBlank())
            .put("platformLoggedIn", sess != null))
    }

    // set：按 action 写入星海账号和/或平台账号的收藏
    suspend fun set(ctx: Context, platform: String?, id: String?, action: String?, target: String?,
                    name: String?, artist: String?, album: String?, cover: String?, durationMs: Long): JSONObject {
        if (!enabled(ctx)) return err(403, "第三方收藏调用已在星海音乐设置里关闭")
        val src = FavoriteProtocol.platformOf(platform)
            ?: return err(400, "未知平台：${platform ?: ""}")
        val sid = id?.trim().orEmpty()
        if (sid.isBlank()) return err(400, "缺少歌曲 id")
        val act = FavoriteProtocol.actionOf(action)
        val tgt = FavoriteProtocol.targetOf(target)
        val token = Prefs(ctx).token
        val sess = PlatformStore.load(ctx, src)

        // 计算要写入哪些账号；没有可写的账号时返回 403
        val sides = FavoriteProtocol.sidesOf(tgt, token.isNotBlank(), sess != null && FavoriteProtocol.canWrite(src))
        // The message checks the most specific cause first. A platform that is logged in but not
        // writable, with no Brasatia token, gets the unsupported message.
        if (sides.isEmpty()) return err(403, when {
            token.isBlank() && sess == null -> "星海账号和${src.short}账号都未登录"
            !FavoriteProtocol.canWrite(src) -> "${src.short}暂不支持写入收藏"
            else -> "没有可用的收藏账号"
        })

        // This Song is passed to the write calls. A blank name falls back to the id, and a
        // negative duration is clamped to 0.
        val meta = Song(sid, name?.trim().orEmpty().ifBlank { sid }, artist?.trim().orEmpty(),
            album?.trim().orEmpty(), cover?.trim().orEmpty(), durationMs.coerceAtLeast(0), src)

        val out = JSONObject().put("platform", src.key).put("platformLabel", src.short)
            .put("id", sid).put("action", act)
        val errors = JSONArray()
        // Becomes true if either side succeeds, so a partial success still returns code 0, with
        // the other side's message in errors.
        var ok = false

        if (sides.contains(FavoriteProtocol.Side.BRASATIA)) {
            // force = true reads fresh state, so the toggle decides from the current list. A
            // failed read leaves the state unknown (null), and this side fails with no write.
            val cur = runCatching { contains(brasatiaSongs(ctx, true), src, sid) }.getOrNull()
            val want = cur?.let { FavoriteProtocol.likeOf(act, it) ?: it }   // likeOf 返回 null 时保持现状
            // When the wanted state already matches the current one, no request is sent and the
            // side counts as done. Example: action like with the song already liked gives want =
            // cur = true.
            val done = if (want == null) false else if (want == cur) true
            else if (!want) AccountApi.removeFavorite(token, meta) else AccountApi.addFavorite(token, meta)
            if (done) {
                invalidate(null, brasatia = true); out.put("brasatia", want); ok = true
                DebugLog.i("EXTFAV", "星海收藏 like=$want ${src.key}:$sid")
            } else { out.put("brasatia", cur); errors.put("星海账号写入失败") }
        }

        if (sides.contains(FavoriteProtocol.Side.PLATFORM) && sess != null) {
            val cur = runCatching { contains(platformSongs(ctx, src, true), src, sid) }.getOrNull()
            val want = cur?.let { FavoriteProtocol.likeOf(act, it) ?: it }
            // A failed read gives an empty reason, so the generic platform message is used. A
            // write failure can carry the platform's own reason.
            val (done, reason) = if (want == null) Pair(false, "") else if (want == cur) Pair(true, "") else writePlatform(src, sess, meta, want)
            if (done) {
                invalidate(src, brasatia = false); out.put("platformFav", want); ok = true
                DebugLog.i("EXTFAV", "${src.short}收藏 like=$want ${src.key}:$sid")
            } else { out.put("platformFav", cur); errors.put(reason.ifBlank { "${src.short}写入失败" }) }
        }

        out.put("ok", ok)
        out.put("errors", errors)
        // On total failure the per-side results in out are dropped, and only the joined error
        // texts are returned with code 502.
        return if (ok) ok(out) else {
            err(502, (0 until errors.length()).map { errors.optString(it) }.filter { it.isNotBlank() }.joinToString("；").ifBlank { "收藏失败" })
        }
    }

    // status：查询单首歌曲在星海账号和平台账号中的收藏状态
    suspend fun status(ctx: Context, platform: String?, id: String?): JSONObject {
        if (!enabled(ctx)) return err(403, "第三方收藏调用已在星海音乐设置里关闭")
        val src = FavoriteProtocol.platformOf(platform)
            ?: return err(400, "未知平台：${platform ?: ""}")
        val sid = id?.trim().orEmpty()
        if (sid.isBlank()) return err(400, "缺少歌曲 id")
        val token = Prefs(ctx).token
        val sess = PlatformStore.load(ctx, src)
        // Without a token or session, that side reports false with no network call. A failed
        // read answers 502 instead of a state.
        val inBrasatia = if (token.isBlank()) false
            else runCatching { contains(brasatiaSongs(ctx, false), src, sid) }.getOrElse { return err(502, "星海账号收藏读取失败") }
        val inPlatform = if (sess == null) false
            else runCatching { contains(platformSongs(ctx, src, false), src, sid) }.getOrElse { return err(502, "${src.short}收藏读取失败") }
        return ok(JSONObject().put("platform", src.key).put("platformLabel", src.short).put("id", sid)
            .put("brasatia", inBrasatia).put("platformFav", inPlatform)
            .put("brasatiaLoggedIn", token.isNotBlank()).put("platformLoggedIn", sess != null)
            .put("platformWritable", FavoriteProtocol.canWrite(src)))
    }

    /**
     * Compares by favKey rather than by raw id, so matching follows whatever normalization favKey
     * applies to source and id.
     */
    private fun contains(list: List<Song>, src: MusicSource, id: String): Boolean {
        val k = FavoriteProtocol.favKey(src, id)
        return list.any { FavoriteProtocol.favKey(it.source, it.id) == k }
    }

    /**
     * Both envelopes carry the protocol version. Failures have no data field, while ok wraps the
     * payload under data with code 0.
     */
    private fun err(code: Int, msg: String) = JSONObject().put("code", code).put("msg", msg).put("version", FavoriteProtocol.VERSION)
    private fun ok(data: JSONObject) = JSONObject().put("code", 0).put("msg", "ok").put("version", FavoriteProtocol.VERSION).put("data", data)

    /**
     * A null src leaves platform caches untouched. The Brasatia cache is cleared only when brasatia
     * is true.
     */
    private fun invalidate(src: MusicSource?, brasatia: Boolean) {
        // Called only after a successful write, so the next read refetches that account's list
        // instead of serving a stale 45-second copy.
        synchronized(this) {
            if (brasatia) { xhAt = 0L; xhSongs = emptyList() }
            if (src != null) { platAt.remove(src); platSongs.remove(src) }
        }
    }

    /**
     * A new Prefs is read on each call, so a change to the setting applies to the next request.
     */
    fun enabled(ctx: Context) = Prefs(ctx).thirdPartyFavoriteEnabled
}
