/*
 * Wraps two HTTP backends for user accounts and favorites, with every public call a suspend
 * function that runs on the IO dispatcher. Account actions (captcha, email codes, register, login
 * and profile changes) go through webPost to api.php on the web base. Its client keeps cookies in
 * memory, so a cookie set while fetching a captcha is sent with a later login or register post to
 * the same host. Favorites go through post to xh_fav.php on the API base with extra app headers,
 * and requireOk then checks the reply's code field. Failures surface as IllegalStateException from
 * error(), though some public calls catch them and return null, false or nothing instead.
 */
package com.brasatia.music.data

import com.brasatia.music.core.NativeLib
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import org.json.JSONObject

object AccountApi {
    /**
     * Plain client with no cookie jar, used only by post for the favorites endpoint.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    // In-memory cookies of the web client, keyed by host.
    private val cookieStore = ConcurrentHashMap<String, List<Cookie>>()
    /**
     * Client for api.php and captcha.php, whose jar reads and writes the shared cookieStore.
     */
    private val webClient = OkHttpClient.Builder()
        .cookieJar(object : CookieJar {
            override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
                // A response that sets cookies replaces that host's whole stored list instead of
                // merging into it, while a response with no cookies leaves the old list in place.
                if (cookies.isNotEmpty()) cookieStore[url.host] = cookies
            }

            // Only stored cookies that pass Cookie.matches for this URL's domain, path and scheme
            // are attached.
            override fun loadForRequest(url: HttpUrl): List<Cookie> =
                cookieStore[url.host].orEmpty().filter { cookie ->
                    cookie.matches(url)
                }
        })
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * These are getters, so NativeLib is called again on every access instead of the value being
     * cached.
     */
    private val API get() = NativeLib.getApiBase()
    private val WEB get() = NativeLib.getWebBase()

    // ── xh_fav.php ──────────────────────
    private fun post(path: String, req: String, params: Map<String, String>): JSONObject {
        val body = FormBody.Builder().apply { params.forEach { (k, v) -> add(k, v) } }.build()
        // req goes into the query string while params go in the form body, and c and v are fixed
        // values.
        val url = "$API/$path?req=$req&c=xhapp&v=1.0.0"
        val request = Request.Builder()
            .url(url)
            .post(body)
            .header("User-Agent", "BrasatiaMusic/1.0.0 (Android)")
            .apply { Api.appAuthHeaders(url).forEach { (n, v) -> header(n, v) } }
            .build()
        client.newCall(request).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // A blank body is an error whatever the HTTP status, and a body that isn't JSON makes
            // the JSONObject constructor throw without being wrapped here.
            if (text.isBlank()) error("服务无响应（HTTP ${resp.code}）")
            return JSONObject(text)
        }
    }

    private fun requireOk(json: JSONObject): JSONObject {
        // A missing code reads as 0 and fails too, and the exception carries the server's msg or,
        // if that is blank, the numeric code.
        if (json.optInt("code") != 200) {
            error(json.optString("msg").ifBlank { "请求失败（${json.optInt("code")}）" })
        }
        return json
    }

    // ── api.php ─────────────────────────
    private fun parseUser(json: JSONObject?): XhUser? {
        if (json == null) return null
        val id = json.optInt("id")
        val username = json.optString("username")
        // An id of 0 or a blank username both mean no user, so {"id":0,"username":"a"} gives null,
        // and a blank nickname falls back to the username.
        if (id == 0 || username.isBlank()) return null
        return XhUser(
            id = id,
            username = username,
            nickname = json.optString("nickname").ifBlank { username },
            email = json.optString("email"),
            avatar = json.optString("avatar"),
        )
    }

    /**
     * Sends a Bearer header only when the token is non-blank, and applies the same code check as
     * requireOk, but turns a JSON parse failure into a generic error.
     */
    private fun webPost(action: String, params: Map<String, String>, token: String? = null): JSONObject {
        val body = FormBody.Builder().apply { params.forEach { (k, v) -> add(k, v) } }.build()
        val request = Request.Builder()
            .url("$WEB/api.php?action=$action")
            .xh()
            .apply { if (!token.isNullOrBlank()) header("Authorization", "Bearer $token") }
            .post(body)
            .build()
        webClient.newCall(request).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (text.isBlank()) error("服务无响应（HTTP ${resp.code}）")
            val json = runCatching { JSONObject(text) }
                .getOrElse { error("返回数据异常") }
            if (json.optInt("code") != 200) {
                error(json.optString("msg").ifBlank { "请求失败（${json.optInt("code")}）" })
            }
            return json
        }
    }

    private fun Request.Builder.xh(): Request.Builder = this
        .header("User-Agent", "BrasatiaMusic/1.0.0 (Android)")
        .header("Accept", "application/json")

    suspend fun captcha(scene: String): ByteArray? = withContext(Dispatchers.IO) {
        runCatching {
            // Appending the current time makes each captcha URL different from the last.
            val request = Request.Builder()
                .url("$WEB/captcha.php?scene=$scene&t=${System.currentTimeMillis()}")
                .xh()
                .get()
                .build()
            webClient.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) return@runCatching null
                resp.body?.bytes()?.takeIf { it.isNotEmpty() }
            }
        }.getOrNull()
    }

    suspend fun sendEmailCode(email: String, type: String, captcha: String): String = withContext(Dispatchers.IO) {
        val json = webPost("send_code", mapOf("email" to email, "type" to type, "captcha" to captcha))
        json.optString("msg").ifBlank { "验证码已发送" }
    }

    suspend fun register(username: String, email: String, password: String, emailCode: String, captcha: String): AuthResult = withContext(Dispatchers.IO) {
        val json = webPost(
            "register",
            mapOf(
                "username" to username,
                "email" to email,
                "password" to password,
                "code" to emailCode,
                "captcha" to captcha,
            ),
        )
        val token = json.optString("token")
        val user = parseUser(json.optJSONObject("user"))
        // A token together with a valid user means an immediate login. Otherwise the result is
        // NeedVerify, with user_id read as 0 when the reply lacks it.
        if (token.isNotBlank() && user != null) {
            AuthResult.LoggedIn(token, user)
        } else {
            AuthResult.NeedVerify(
                userId = json.optInt("user_id"),
                message = json.optString("msg").ifBlank { "注册成功，请先完成邮箱验证" },
            )
        }
    }

    suspend fun login(account: String, password: String, captcha: String): Pair<String, XhUser> = withContext(Dispatchers.IO) {
        val json = webPost(
            "login",
            mapOf("username" to account, "account" to account, "password" to password, "captcha" to captcha),
        )
        val token = json.optString("token")
        val user = parseUser(json.optJSONObject("user")) ?: error("返回数据异常")
        if (token.isBlank()) error("未取到登录凭证")
        token to user
    }

    suspend fun me(token: String): XhUser? = withContext(Dispatchers.IO) {
        // Any failure, whether network, a non-200 code or bad JSON, returns null, the same as a
        // reply without a user.
        runCatching { parseUser(webPost("me", emptyMap(), token).optJSONObject("user")) }.getOrNull()
    }

    suspend fun logout(token: String) {
        withContext<Unit>(Dispatchers.IO) {
            // Errors are discarded, so a failed server-side logout never throws to the caller.
            runCatching { webPost("logout", emptyMap(), token) }
        }
    }

    suspend fun uploadAvatar(token: String, dataUri: String): String = withContext(Dispatchers.IO) {
        webPost("upload_avatar", mapOf("avatar" to dataUri), token).optString("msg").ifBlank { "头像已更新" }
    }

    suspend fun clearAvatar(token: String): String = withContext(Dispatchers.IO) {
        // Posting an empty avatar value to the upload action is what clears the avatar.
        webPost("upload_avatar", mapOf("avatar" to ""), token).optString("msg").ifBlank { "头像已清除" }
    }

    suspend fun requestEmailChange(token: String, email: String): String = withContext(Dispatchers.IO) {
        webPost("change_email_request", mapOf("email" to email), token).optString("msg").ifBlank { "验证码已发送" }
    }

    suspend fun confirmEmailChange(token: String, email: String, code: String): String = withContext(Dispatchers.IO) {
        webPost("change_email_confirm", mapOf("email" to email, "code" to code), token).optString("msg").ifBlank { "邮箱已修改" }
    }

    suspend fun changePassword(token: String, oldPassword: String, newPassword: String): String = withContext(Dispatchers.IO) {
        webPost("change_password", mapOf("old_password" to oldPassword, "password" to newPassword), token).optString("msg").ifBlank { "密码已修改" }
    }

    suspend fun favorites(token: String): List<Song> = withContext(Dispatchers.IO) {
        val json = requireOk(post("xh_fav.php", "fav", mapOf("action" to "list", "token" to token)))
        // A reply with no data object or no list yields an empty list rather than an error.
        val list = json.optJSONObject("data")?.optJSONArray("list") ?: return@withContext emptyList()
        ArrayList<Song>(list.length()).apply {
            for (i in 0 until list.length()) {
                val o = list.optJSONObject(i) ?: continue
                val id = o.optString("song_id")
                // Entries that aren't objects or that lack song_id are skipped, so the result can
                // be shorter than the array.
                if (id.isBlank()) continue
                add(
                    Song(
                        id = id,
                        name = o.optString("name"),
                        artist = o.optString("artist"),
                        album = o.optString("album"),
                        cover = o.optString("cover"),
                        durationMs = o.optLong("duration_ms", 0L),
                        source = MusicSource.of(o.optString("source")),
                    ),
                )
            }
        }
    }

    suspend fun addFavorite(token: String, song: Song): Boolean = withContext(Dispatchers.IO) {
        // Any failure, including a non-200 code from requireOk, returns false instead of throwing.
        runCatching {
            requireOk(
                post(
                    "xh_fav.php", "fav", mapOf(
                        "action" to "add", "token" to token,
                        "song_id" to song.id, "source" to song.source.key,
                        "name" to song.name, "artist" to song.artist, "album" to song.album,
                        "cover" to song.cover, "duration_ms" to song.durationMs.toString(),
                    ),
                ),
            )
            true
        }.getOrElse { false }
    }

    suspend fun removeFavorite(token: String, song: Song): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            requireOk(
                post(
                    "xh_fav.php", "fav", mapOf(
                        "action" to "remove", "token" to token,
                        "song_id" to song.id, "source" to song.source.key,
                    ),
                ),
            )
            true
        }.getOrElse { false }
    }
}
