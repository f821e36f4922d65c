package com.brasatia.music.ui

import android.app.Application
import android.database.Cursor
import android.graphics.BitmapFactory
import android.webkit.CookieManager
import android.webkit.WebStorage
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brasatia.music.data.DebugLog
import com.brasatia.music.data.MusicSource
import com.brasatia.music.playback.NowPlaying
import com.brasatia.music.playback.PlaybackService
import java.net.URLDecoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import p1.o_2
import p1.q_2
import q1.e_2
import q1.y_2
import v3.u_2
import v3.w_2

class MusicViewModel(application: Application) : AndroidViewModel(application) {

    // Lazily created in the constructor.
    private val mediaCacheLazy: Lazy<y_2>
    private val httpFactoryLazy: Lazy<q_2>
    private val cacheDataSourceFactoryLazy: Lazy<e_2>
    private val directDataSourceFactoryLazy: Lazy<o_2>
    private val artClient: u_2

    private val cacheDataSourceFactory: e_2
        get() = cacheDataSourceFactoryLazy.value

    private val directDataSourceFactory: o_2
        get() = directDataSourceFactoryLazy.value

    val httpFactory: q_2
        get() = httpFactoryLazy.value

    private val mediaCache: y_2
        get() = mediaCacheLazy.value

    /** 依次清理指定平台的网页版登录态。 */
    private fun clearWebLogin(source: MusicSource) {
        // Any failure, such as WebView being unavailable, is only logged, so logout goes on
        // without the web cleanup.
        runCatching {
            val cookieManager = CookieManager.getInstance()
            val urls = when (source) {
                MusicSource.KG -> listOf("https://www.kugou.com/", "https://m.kugou.com/", "https://login-user.kugou.com/")
                MusicSource.QQ -> listOf("https://y.qq.com/", "https://c.y.qq.com/", "https://u.y.qq.com/", "https://music.qq.com/", "https://ptlogin2.qq.com/", "https://graph.qq.com/", "https://qq.com/")
                else -> listOf("https://music.163.com/", "https://interface.music.163.com/", "https://163.com/")
            }
            urls.forEach { url ->
                val cookies = runCatching { cookieManager.getCookie(url).orEmpty() }.getOrDefault("")
                cookies.split(";").forEach { cookie ->
                    val name = cookie.substringBefore("=").trim()
                    // getCookie yields only name=value pairs, so each name is overwritten with an
                    // empty cookie that has already expired.
                    if (name.isNotEmpty()) cookieManager.setCookie(url, "$name=; Max-Age=0; Path=/")
                }
            }
            // Writes the removals to storage now instead of waiting for the next automatic flush.
            cookieManager.flush()
            // Clears web storage for every origin, not just the hosts of this source.
            WebStorage.getInstance().deleteAllData()
            DebugLog.raw("KGCK", "logoutPlatform 已清理 $source 的网页登录态")
        }.onFailure { DebugLog.w("KGCK", "清理网页登录态失败：${it.message}") }
    }

    private fun extractMid(songOrUrl: String): String? {
        val text = songOrUrl.trim()
        if (text.isEmpty()) return null
        // A play_detail id wins; otherwise the first run of four or more digits is taken. For
        // example, "x/play_detail/123" gives "123", "id 98765" gives "98765", and "ab12" gives
        // null.
        val match = Regex("play_detail/(\\d+)").find(text) ?: Regex("(\\d{4,})").find(text) ?: return null
        return match.groupValues[1]
    }

    private fun loadArtwork(url: String) {
        if (url.isBlank()) return
        viewModelScope.launch(Dispatchers.IO) {
            val bitmap = runCatching {
                val builder = w_2()
                builder.e(url)
                builder.c("User-Agent", "BrasatiaMusic")
                val request = builder.a()
                artClient.a(request).e().use { response ->
                    if (!response.f()) return@runCatching null
                    val bytes = response.u_3?.a() ?: return@runCatching null
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                }
            }.getOrNull() ?: return@launch
            NowPlaying.setArtwork(bitmap)
            // 封面是异步到达的；正在后台播放时重新推一次，刷新通知/锁屏的封面
            if (NowPlaying.active) PlaybackService.push(getApplication())
        }
    }

    /** 从酷狗登录 Cookie 中解析 NickName。 */
    fun nicknameFromCookie(source: MusicSource, cookie: String): String = when (source) {
        MusicSource.KG -> {
            val key = "NickName="
            // For example, "a=1; NickName=Tom%20Li; b=2" gives "Tom Li". Without the key, the
            // result is empty.
            val start = cookie.indexOf(key).takeIf { it >= 0 }?.plus(key.length) ?: return ""
            val raw = cookie.substring(start).substringBefore(';')
            // A malformed percent escape makes decode throw, so the raw text is kept.
            runCatching { java.net.URLDecoder.decode(raw, "UTF-8") }.getOrDefault(raw)
        }
        else -> ""
    }

    // Reads a column as text; empty when the read fails or the value is null.
    private fun str(cursor: Cursor, index: Int): String =
        runCatching { cursor.getString(index) }.getOrDefault("") ?: ""

}
