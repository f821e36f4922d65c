/*
 * Asks the backend whether a newer Android build exists and turns the reply into an Info. check()
 * runs a GET on the IO dispatcher with currentVersionCode in the query string, then hands the body
 * text to parse(). Every failure is reported as null: a transport error, a non-success status or
 * an unusable body. The caller therefore cannot tell a network failure from a reply with no data.
 */
package com.brasatia.music.data

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * App 更新检查接口——对接后端 /update.php?platform=android。
 *
 * 后端返回明文 JSON：请求失败/返回码非 200/无 data 一律返回 null，
 * 调用方据此决定是否提示。
 */
object UpdateApi {
    /** 当前 App 版本（versionName 人类可读） */
    val currentVersionCode: Int get() = 53
    val currentVersionName: String get() = "1.0.0"

    data class Info(
        val version: String,
        val versionCode: Int,
        val force: Boolean,
        val notes: List<String>,
        val url: String,
        val sizeText: String,
        val hasUpdate: Boolean
    )

    /**
     * One client is kept for the object's lifetime and reused by every check; connecting may take
     * up to 8 seconds and reading up to 12.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .build()

    /** 查询更新；任何异常/请求失败/解析失败 → null */
    suspend fun check(): Info? = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder()
                .url(Api.BASE + "/update.php?platform=android&ver=$currentVersionCode")
                .header("User-Agent", "BrasatiaMusic/1.0.0 (Android)")
                .build()
            // use closes the response even when the block returns early.
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext null
                // A missing body becomes an empty string, which parse rejects as blank.
                parse(resp.body?.string().orEmpty())
            }
        } catch (_: Throwable) {
            null
        }
    }

    /** 空内容、code!=200、无 data 或解析失败 → null */
    fun parse(body: String): Info? {
        if (body.isBlank()) return null
        return try {
            val json = JSONObject(body)
            // optInt yields 0 when code is absent, so a reply without a code also gives null.
            if (json.optInt("code") != 200) return null
            val d = json.optJSONObject("data") ?: return null
            val notes = mutableListOf<String>()
            // Blank entries are skipped, so ["Fix", " "] becomes ["Fix"].
            d.optJSONArray("notes")?.let { arr ->
                for (i in 0 until arr.length()) {
                    arr.optString(i).takeIf { it.isNotBlank() }?.let { notes.add(it) }
                }
            }
            // Absent fields take their defaults: strings become empty, versionCode becomes 0, and
            // force and hasUpdate become false.
            Info(
                version = d.optString("version"),
                versionCode = d.optInt("versionCode"),
                force = d.optBoolean("force"),
                notes = notes,
                url = d.optString("url"),
                sizeText = d.optString("sizeText"),
                hasUpdate = d.optBoolean("hasUpdate")
            )
        } catch (_: Throwable) {
            null
        }
    }
}
