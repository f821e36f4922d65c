/*
 * Lets other apps read favorite status, change favorites and list them through a ContentProvider.
 * Both call and query first check the calling package with ExternalAccessPolicy, then block the
 * calling thread in runBlocking while FavoriteBridge produces a JSON reply, replacing it with a
 * 504 JSON if TIMEOUT_MS passes. call copies that JSON's version, code and msg into a Bundle
 * through bundle(), while query flattens it into a single-row MatrixCursor in COLUMNS order.
 */
package com.brasatia.music.external

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import com.brasatia.music.data.DebugLog
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * 供外部应用查询/写入星海收藏的 ContentProvider。
 * 调用方先经 [ExternalAccessPolicy] 鉴权；实际能力交给 [FavoriteBridge]。
 *   · call：method 为 status / set / list，返回含 version / code / msg / json 的 Bundle；
 *   · query：按 uri 参数 platform + id 查收藏状态，返回单行游标（列见 [COLUMNS]）。
 * 上游超过 [TIMEOUT_MS] 未响应时返回 code 504。
 */
class FavoriteProvider : ContentProvider() {

    /**
     * ContentProvider.call：
     *   · method：["status", "set", "list"]，未识别返回 {code:404}；
     *   · 入参 extras：
     *       - status：platform + id；
     *       - set：platform + id + action + target + name / artist / album / cover / durationMs；
     *       - list：platform + target + limit（默认 100）。
     * 返回 Bundle：
     *   · `version`（Int）；
     *   · `code`（Int）：业务码（403 = 拒绝 / 404 = 未知方法 / 500 = 没有 Context / 504 = 超时）；
     *   · `msg`（String）：解释；
     *   · `json`（String）：完整响应 JSON。
     */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        // Without a Context nothing can run, so a 500 Bundle is returned whose json entry is ""
        // because no data is passed.
        val ctx = context ?: return bundle(FavoriteProtocol.VERSION, 500, "Provider 没有 Context")
        // The packages behind callingPackage are resolved first; check then yields an allowed flag
        // and a reason used in the log and the reply.
        val external = ExternalAccessPolicy.check(ctx, ExternalAccessPolicy.callerPackages(ctx, this.callingPackage))
        if (!external.allowed) {
            DebugLog.i("EXTFAV", "拒绝调用：${external.reason}")
            // A refusal also carries a JSON body repeating code, msg and version, so a client that
            // reads only json still sees the 403.
            return bundle(FavoriteProtocol.VERSION, 403, external.reason, JSONObject().put("code", 403).put("msg", external.reason).put("version", FavoriteProtocol.VERSION))
        }
        // Missing extras become an empty Bundle, so every getString yields null and FavoriteBridge
        // receives null arguments instead of the provider failing.
        val req = extras ?: Bundle()
        // withTimeoutOrNull returns null once TIMEOUT_MS (20000 ms) elapses, and the elvis below
        // turns that null into the 504 reply.
        val resp = runBlocking {
            withTimeoutOrNull(TIMEOUT_MS) {
                when (method) {
                    METHOD_STATUS -> FavoriteBridge.status(ctx, req.getString("platform"), req.getString("id"))
                    METHOD_SET -> FavoriteBridge.set(ctx,
                        req.getString("platform"),
                        req.getString("id"),
                        req.getString("action"),
                        req.getString("target"),
                        req.getString("name"),
                        req.getString("artist"),
                        req.getString("album"),
                        req.getString("cover"),
                        req.getLong("durationMs", 0L))
                    // limit falls back to 100 when the extras do not contain it.
                    METHOD_LIST -> FavoriteBridge.list(ctx, req.getString("platform"),
                        req.getString("target"), req.getInt("limit", 100))
                    else -> JSONObject().put("code", 404).put("msg", "未知方法：$method（支持 status / set / list）").put("version", FavoriteProtocol.VERSION)
                }
            } ?: JSONObject().put("code", 504).put("msg", "上游响应超时").put("version", FavoriteProtocol.VERSION)
        }
        // A bridge reply without code is reported as 500; a reply without version takes
        // FavoriteProtocol.VERSION.
        val code = resp.optInt("code", 500)
        val msg = resp.optString("msg")
        return bundle(resp.optInt("version", FavoriteProtocol.VERSION), code, msg, resp)
    }

    /**
     * ContentProvider.query：按 platform + id 查收藏状态，返回单行游标（`json` 列含完整响应）；
     * 被拒或没有 Context 时返回空游标。
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?,
                       selectionArgs: Array<String>?, sortOrder: String?): Cursor? {
        // An empty cursor with the full column set is returned rather than null, so callers just
        // see zero rows.
        val ctx = context ?: return MatrixCursor(COLUMNS)
        val external = ExternalAccessPolicy.check(ctx, ExternalAccessPolicy.callerPackages(ctx, this.callingPackage))
        if (!external.allowed) {
            DebugLog.i("EXTFAV", "拒绝查询：${external.reason}")
            return MatrixCursor(COLUMNS)   // 被拒时返回空游标
        }
        // platform and id come only from the URI query string; selection and projection are
        // ignored.
        val platform = uri.getQueryParameter("platform")
        val id = uri.getQueryParameter("id")
        val resp = runBlocking {
            withTimeoutOrNull(TIMEOUT_MS) { FavoriteBridge.status(ctx, platform, id) }
                ?: JSONObject().put("code", 504).put("msg", "上游响应超时").put("version", FavoriteProtocol.VERSION)
        }
        // With no data object, as in the 504 reply, the row falls back to the URI platform and id,
        // or "" if those are absent, and every flag is 0; when data exists but lacks a key,
        // optString gives "" and the URI value is not used.
        val data = resp.optJSONObject("data")
        val cursor = MatrixCursor(COLUMNS)
        // Each boolean becomes 1 or 0, in the same order as COLUMNS.
        cursor.addRow(arrayOf(
            data?.optString("platform") ?: platform ?: "",
            data?.optString("id") ?: id ?: "",
            if (data?.optBoolean("brasatia") == true) 1 else 0,
            if (data?.optBoolean("platformFav") == true) 1 else 0,
            if (data?.optBoolean("brasatiaLoggedIn") == true) 1 else 0,
            if (data?.optBoolean("platformLoggedIn") == true) 1 else 0,
            resp.toString()))   // json 列含完整响应
        return cursor
    }

    /**
     * msg may be null; json becomes "" when data is null.
     */
    private fun bundle(version: Int, code: Int, msg: String?, data: JSONObject? = null): Bundle {
        return Bundle().apply {
            putInt("version", version)
            putInt("code", code)
            putString("msg", msg)
            putString("json", data?.toString() ?: "")
        }
    }

    /**
     * insert, update and delete change nothing; writes go through call with method set.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?,
                        selectionArgs: Array<String>?): Int = 0
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0
    /**
     * The same item MIME type is returned whatever the uri.
     */
    override fun getType(uri: Uri): String = "vnd.android.cursor.item/vnd.brasatia.favorite"
    override fun onCreate(): Boolean = true

    companion object {
        const val AUTHORITY = "com.brasatia.music.favorite"
        /**
         * One timeout is shared by call and query.
         */
        const val TIMEOUT_MS = 20000L
        /** query() 返回的游标列：platform / id / brasatia / platform_fav / brasatia_logged_in / platform_logged_in / json。 */
        val COLUMNS = arrayOf("platform", "id", "brasatia", "platform_fav",
            "brasatia_logged_in", "platform_logged_in", "json")
        /** call() 方法名：查询单曲收藏状态。 */
        const val METHOD_STATUS = "status"
        /** 写收藏：platform+id+action(add/remove/toggle)+target(brasatia/platform/both)，取 code。 */
        const val METHOD_SET = "set"
        /** 列表：platform + target + limit（默认 100）。 */
        const val METHOD_LIST = "list"
    }
}
