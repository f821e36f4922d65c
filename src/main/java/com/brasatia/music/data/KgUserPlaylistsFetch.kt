/*
 * Fetches the signed-in user's Kugou playlists with a signed POST to get_all_list, using
 * credentials parsed from the cookie. It tries each client version in turn until one reports
 * status 1. The last non-null response body is parsed into UserPlaylist entries, and deleted or
 * id-less items are skipped. Entries with no cover and a non-numeric id then get one cover lookup
 * with a time limit. Returns null for a blank or incomplete cookie, a uid with no digits, or a
 * final response whose status is not 1.
 */
package com.brasatia.music.data

import java.net.URLEncoder
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

// 取酷狗收藏歌单(POST /v7/get_all_list),依次尝试两组 clientver/UA,status==1 即停止。
//   - 歌单 id 优先用 global_collection_id,为空时回退 listid。
suspend fun kgUserPlaylistsFetch(cookie: String): List<PlatformApi.UserPlaylist>? {
    if (cookie.isBlank()) return null
    val c = PlatformApi.kgCreds(cookie)
    if (!c.complete) return null
    // Only digits are kept because userid goes into the JSON body without quotes, so "u12345"
    // becomes 12345.
    val userid = c.uid.filter { it.isDigit() }
    if (userid.isBlank()) return null
    val dfid = c.dfid; val mid = c.mid
    // data 固定 key 顺序:userid 是数字不带引号
    val data = """{"userid":$userid,"token":"${c.token}","total_ver":979,"type":2,"page":1,"pagesize":30}"""
    // Keeps the last non-null body across attempts, so a later failed request does not erase an
    // earlier reply.
    var raw: String? = null
    val uaByCver = listOf(
        Triple("20489", "Android15-1070-11083-46-0-DiscoveryDRADProtocol-wifi", "android"),
        Triple("11451", "Android712-AndroidPhone-11451-1302000-0-wifi", "web")
    )
    for ((kgCver, clientUa, platStr) in uaByCver) {
        // clienttime is Unix seconds, taken fresh on each attempt, and appears in both the signed
        // string and the URL.
        val plat = "1"; val clienttime = (System.currentTimeMillis() / 1000).toString()
        val signParams = listOf(
            "dfid" to dfid, "mid" to mid, "uuid" to "-",
            "appid" to "1005", "clientver" to kgCver,
            "clienttime" to clienttime, "plat" to plat,
            "userid" to userid, "token" to c.token
        )
        // The signature is computed over the unencoded pairs in this list order, while the URL
        // carries the same pairs percent-encoded with %20 for spaces, so both must keep the same
        // order.
        val sortedRaw = signParams.joinToString("&") { "${it.first}=${it.second}" }
        val sortedEnc = signParams.joinToString("&") { "${it.first}=${URLEncoder.encode(it.second, "UTF-8").replace("+", "%20")}" }
        val signature = PlatformApi.kgSignature(sortedRaw, data, platStr)
        val url = "https://gateway.kugou.com/v7/get_all_list?$sortedEnc&signature=$signature"
        val respBody = runCatching {
            PlatformApi.kgPostJson(url, data, cookie, mapOf(
                "User-Agent" to clientUa,
                "x-router" to "cloudlist.service.kugou.com",
                "dfid" to dfid, "mid" to mid, "kg-rc" to "1",
                "kg-thash" to "5d816a0", "kg-rec" to "1",
                "kg-rf" to "B9EDA08A64250DEFFBCADDEE00F8F25F"
            ))
        }.onFailure { e ->
            DebugLog.raw("KGCK", "get_all_list cver=$kgCver 异常=${e.javaClass.simpleName}:${e.message}")
        }.getOrNull()
        // A null or non-JSON body reads as status -1 here, which only affects logging and the
        // break.
        val st = runCatching { JSONObject(respBody ?: "").optInt("status", -1) }.getOrDefault(-1)
        val ec = runCatching { JSONObject(respBody ?: "").optInt("error_code", 0) }.getOrDefault(0)
        DebugLog.raw("KGCK", "get_all_list cver=$kgCver status=$st err=$ec raw=${(respBody ?: "").take(220)}")
        raw = respBody ?: raw
        // If no attempt reports status 1, the check below returns null.
        if (st == 1) break
    }

    val root = runCatching { JSONObject(raw ?: "") }.getOrNull() ?: return null
    if (root.optInt("status") != 1) return null
    val info = root.optJSONObject("data")?.optJSONArray("info") ?: return null
    val out = ArrayList<PlatformApi.UserPlaylist>(info.length())
    for (i in 0 until info.length()) {
        val o = info.optJSONObject(i) ?: continue
        // is_del may arrive as a boolean or as the number 1, and either form drops the entry.
        if (o.optBoolean("is_del", false)) continue
        if (o.optInt("is_del", 0) == 1) continue
        val gid = o.optString("global_collection_id")
        val id = if (gid.isNotBlank()) gid else o.optString("listid")
        if (id.isBlank()) continue
        val name = PlatformApi.firstNonBlank(o, "name", "listname", "specialname")
        // The final flag is true when the chosen name contains 喜欢.
        out += PlatformApi.UserPlaylist(id, name, PlatformApi.kgCoverOf(o), o.optInt("count", 0), name.contains("喜欢"))
    }
    // cover 为空且 id 不是纯数字的歌单单独补取封面,最多等 4 秒。
    val missing = out.filter { it.cover.isBlank() && !it.id.all(Char::isDigit) }
    if (missing.isNotEmpty()) {
        // On timeout the map is empty and every entry keeps its blank cover.
        val fixed = withTimeoutOrNull(4_000) { PlatformApi.kgGlobalCollectCovers(missing, cookie) } ?: emptyMap<String, String>()
        val newList = out.toMutableList()
        for ((gid, cover) in fixed) {
            if (cover.isBlank()) continue
            // The map holds one cover per id, so when two entries share an id only the first is
            // patched.
            val i = newList.indexOfFirst { it.id == gid && it.cover.isBlank() }
            if (i >= 0) newList[i] = newList[i].copy(cover = cover)
        }
        return newList
    }
    return out
}
