/*
 * Runs phone-code login against one login host. registerDevice gets a dfid, sendCode asks for the
 * SMS, and login trades phone, code and device fields for a token; cookieOf turns that token into
 * a cookie. Every call is a form POST through post. login also leaves lastError and lastAccounts
 * as shared state for the caller to read after it returns null.
 */
package com.brasatia.music.data

import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/** 酷狗手机号验证码登录（阻塞调用，在 IO 线程使用）。 */
object KgAuth {
    /**
     * dfid is mutable, unlike uuid and mid.
     */
    data class Device(val uuid: String, val mid: String, var dfid: String)

    data class SendResult(val ok: Boolean, val message: String, val verifyUrl: String? = null)

    data class Account(val uid: String, val name: String)

    data class Login(val token: String, val userid: String, val nickname: String, val avatar: String)

    /** 一个手机号绑定多个账号时，上次登录返回的账号列表。 */
    @Volatile var lastAccounts: List<Account> = emptyList()

    /** 上次登录的错误码：-1 网络/解析异常，0 无错误码。 */
    @Volatile var lastError: Int = 0

    private const val BASE = "https://login-user.kugou.com/api"

    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    private fun post(path: String, form: Map<String, String>): JSONObject {
        val req = Request.Builder().url("$BASE/$path")
            .post(FormBody.Builder().apply { form.forEach { (k, v) -> add(k, v) } }.build())
            .build()
        // The HTTP status is not checked, so each reply is judged by its code field. An empty or
        // non-JSON body throws, and so does a network error.
        client.newCall(req).execute().use { return JSONObject(it.body?.string().orEmpty()) }
    }

    private fun Device.form() = mapOf("uuid" to uuid, "mid" to mid, "dfid" to dfid)

    fun registerDevice(device: Device): String? =
        post("device/register", device.form()).optString("dfid").ifBlank { null }

    fun sendCode(phone: String, device: Device): SendResult {
        val o = post("sms/send", device.form() + ("phone" to phone))
        val ok = o.optInt("code") == 200
        // The server msg wins. Otherwise the default text depends on ok, for example code 429
        // gives 发送失败（429）.
        return SendResult(ok, o.optString("msg").ifBlank { if (ok) "验证码已发送" else "发送失败（${o.optInt("code")}）" },
            o.optString("verifyUrl").ifBlank { null })
    }

    fun login(phone: String, code: String, device: Device, userid: String): Login? {
        // Cleared on every call, so a list from an earlier attempt never carries over. lastError
        // is set on each path below.
        lastAccounts = emptyList()
        val o = runCatching {
            post("sms/login", device.form() + mapOf("phone" to phone, "code" to code, "userid" to userid))
        }.getOrElse { lastError = -1; return null }
        if (o.optInt("code") != 200) {
            // A missing code reads as 0, so lastError can be 0 after a failed login.
            lastError = o.optInt("code")
            val arr = o.optJSONArray("accounts")
            if (arr != null) lastAccounts = (0 until arr.length()).mapNotNull { i ->
                arr.optJSONObject(i)?.let { Account(it.optString("uid"), it.optString("name")) }
            }
            return null
        }
        lastError = 0
        return Login(o.optString("token"), o.optString("userid"), o.optString("nickname"), o.optString("avatar"))
    }

    fun loginByCode(phone: String, code: String, device: Device, userId: String): Login? = login(phone, code, device, userId)

    /**
     * nickname and avatar come from the arguments, not from login. The result has the same shape
     * as a QR-login cookie.
     */
    fun cookieOf(login: Login, device: Device, nickname: String, avatar: String): String =
        PlatformApi.kgCookieFromQr(login.userid, login.token, device.mid, device.dfid, nickname, avatar)
}
