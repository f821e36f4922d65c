/*
 * Checks a Kugou cookie by sending the same signed get_all_list request with page size 1 and
 * mapping the reply to a KgCkState. An incomplete cookie, or a uid with no digits, gives EXPIRED
 * without any network call. A failed request or an unparseable body gives UNKNOWN. Status 1 gives
 * VALID, status 0 with error_code 20017 gives EXPIRED, and anything else gives UNKNOWN.
 */
package com.brasatia.music.data

import java.net.URLEncoder
import org.json.JSONObject

suspend fun kgValidateCookieCheck(cookie: String): PlatformApi.KgCkState {
    val c = PlatformApi.kgCreds(cookie)
    if (!c.complete) return PlatformApi.KgCkState.EXPIRED
    val userid = c.uid.filter { it.isDigit() }
    if (userid.isBlank()) return PlatformApi.KgCkState.EXPIRED
    val data = """{"userid":$userid,"token":"${c.token}","total_ver":979,"type":2,"page":1,"pagesize":1}"""
    val dfid = c.dfid
    val mid = c.mid
    val clienttime = (System.currentTimeMillis() / 1000).toString()
    val signParams = listOf(
        "dfid" to dfid, "mid" to mid, "uuid" to "-",
        "appid" to "1005", "clientver" to "20489",
        "clienttime" to clienttime, "plat" to "1",
        "userid" to userid, "token" to c.token
    )
    // The pairs are signed raw in list order, and the URL repeats them percent-encoded with %20
    // for spaces.
    val sortedRaw = signParams.joinToString("&") { "${it.first}=${it.second}" }
    val sortedEnc = signParams.joinToString("&") { "${it.first}=${URLEncoder.encode(it.second, "UTF-8").replace("+", "%20")}" }
    val signature = PlatformApi.kgSignature(sortedRaw, data, "android")
    val url = "https://gateway.kugou.com/v7/get_all_list?$sortedEnc&signature=$signature"
    val raw = runCatching {
        PlatformApi.kgPostJson(url, data, cookie, mapOf(
            "User-Agent" to "Android15-1070-11083-46-0-DiscoveryDRADProtocol-wifi",
            "x-router" to "cloudlist.service.kugou.com",
            "dfid" to dfid, "mid" to mid
        ))
    }.getOrNull() ?: return PlatformApi.KgCkState.UNKNOWN
    val root = runCatching { JSONObject(raw) }.getOrNull() ?: return PlatformApi.KgCkState.UNKNOWN
    val status = root.optInt("status", -1)
    // Defaults to -1, so a reply without error_code never matches the expired case.
    val errCode = root.optInt("error_code", -1)
    DebugLog.raw("KGCK", "validate status=$status err=$errCode resp=${raw.take(300)}")
    return when {
        status == 1 -> PlatformApi.KgCkState.VALID
        status == 0 && errCode == 20017 -> PlatformApi.KgCkState.EXPIRED
        else -> PlatformApi.KgCkState.UNKNOWN
    }
}
