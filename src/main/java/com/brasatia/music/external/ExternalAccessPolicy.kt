/*
 * Decides whether an outside app may call in, using an allow-list that refresh downloads over HTTP
 * and stores as the raw JSON body in private shared preferences. Every read goes through snapshot,
 * which re-parses that stored body each time and falls back to one built-in rule when nothing
 * valid is stored; check, allowedPackages and summary all build on it. callerPackages collects the
 * caller's candidate package names on the Binder thread, and decide turns those names, a snapshot
 * and a signature-lookup function into a verdict. The last refresh failure is held in a volatile
 * string that any thread can read.
 */
package com.brasatia.music.external

import android.content.Context
import android.content.pm.PackageManager
import android.os.Binder
import android.os.Build
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * 第三方调用授权方案。
 *
 * 授权配置由服务端下发：
 *  - 全局总开关：关掉则任何外部应用都无法调用；
 *  - 授权应用名单：每条 = { 包名 / 显示名 / 证书指纹(SHA-256) / 是否启用 }。
 *
 * [refresh] 拉取并落本地；[snapshot]/[check] 始终读本地。从未同步时使用内置默认规则。
 */
object ExternalAccessPolicy {

    /** 授权应用名单的远端地址。 */
    const val CONFIG_URL = "https://config.example/external_access.php"

    /** 只读密钥。 */
    const val READ_KEY = "YOUR_READ_KEY"

    /**
     * Name of the private preferences file: KEY_JSON holds the raw response body, and KEY_AT holds
     * the wall-clock time in milliseconds when that body was stored.
     */
    private const val SP = "brasatia_ext_access"
    private const val KEY_JSON = "snapshot"
    private const val KEY_AT = "fetched_at"

    /** 远端快照的数据载体。 */
    data class Snapshot(
        val version: Int,
        val enabled: Boolean,
        val rules: List<Rule>,
        val fetchedAt: Long,
        val fromServer: Boolean,
    )

    /** 授权应用规则：包名 / 显示名 / 证书指纹 / 是否启用。 */
    data class Rule(
        val packageName: String,
        val label: String,
        val certSha256: String,
        val enabled: Boolean,
    )

    /** 一次授权决策：是否放行、原因（拒绝时对接入方可读）。 */
    data class Verdict(
        val allowed: Boolean,
        val reason: String,
        /** 调用方身份无法确认。 */
        val unknownCaller: Boolean = false,
    )

    // 本地快照视为新鲜的时长（30 分钟）。
    const val FRESH_MS = 30 * 60 * 1000L

    // 单次请求超时：连接/读取 3 秒，整个调用 4 秒。
    private val http by lazy {
        // Built lazily on the first refresh and then reused. callTimeout caps the whole exchange
        // at 4 seconds, including any retry after a connection failure.
        OkHttpClient.Builder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(3, TimeUnit.SECONDS)
            .callTimeout(4, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    /**
     * Volatile so a message written on an IO thread is seen by error() on any thread; it stays
     * empty until a refresh fails and is cleared by the next success.
     */
    @Volatile private var lastError: String = ""

    /** 最近一次拉取授权列表失败的原因，成功则清空。 */
    fun error(): String = lastError

    /**
     * 拉取服务端快照并落本地（在 IO 线程执行）。force=false 且本地快照仍新鲜时跳过。
     * 静默失败，失败原因见 [error]。
     */
    suspend fun refresh(context: Context, force: Boolean = true): Boolean =
        withContext(Dispatchers.IO) {
            // With force=false, a stored body younger than FRESH_MS counts as success and no
            // network call is made; the default force=true always fetches.
            if (!force && isFresh(context)) return@withContext true
            runCatching {
                val req = Request.Builder()
                    .url(CONFIG_URL).get().build()
                http.newCall(req).execute().use { resp ->
                    if (resp.code != 200) {
                        // Any status other than exactly 200 fails here, and the previously stored
                        // body stays in place.
                        lastError = "外部授权：HTTP ${resp.code}"
                        return@withContext false
                    }
                    val body = resp.body?.string()
                    if (body == null) {
                        lastError = "外部授权：响应体为空"
                        return@withContext false
                    }
                    // 先确认可解析再落盘
                    parse(JSONObject(body))
                    // apply updates the in-memory preferences at once and writes to disk later, so
                    // a snapshot call right after this already sees the new body.
                    context.getSharedPreferences(SP, Context.MODE_PRIVATE).edit()
                        .putString(KEY_JSON, body)
                        .putLong(KEY_AT, System.currentTimeMillis())
                        .apply()
                    lastError = ""
                    true
                }
            }.getOrElse { e ->
                lastError = "外部授权：${e.message ?: e.javaClass.simpleName}"
                false
            }
        }

    /**
     * 读取本地快照（SP 持久化的列表；无可用缓存时用内置默认规则）。
     */
    fun snapshot(ctx: Context): Snapshot {
        val sp = ctx.getSharedPreferences(SP, Context.MODE_PRIVATE)
        val json = sp.getString(KEY_JSON, null)
        val fetchedAt = sp.getLong(KEY_AT, 0L)
        if (!json.isNullOrBlank()) {
            runCatching { parse(JSONObject(json)) }.getOrNull()?.let {
                // parse leaves fetchedAt at 0, so the stored time is filled in here. A stored body
                // that no longer parses falls through to the built-in rule.
                return it.copy(fetchedAt = fetchedAt, fromServer = true)
            }
        }
        // The fallback is switched on and has one enabled rule with a blank fingerprint, so decide
        // admits DEFAULT_PACKAGE with no signature check.
        return Snapshot(
            version = 0,
            enabled = true,
            rules = listOf(Rule(DEFAULT_PACKAGE, DEFAULT_PACKAGE, "", true)),
            fetchedAt = 0L,
            fromServer = false,
        )
    }

    /**
     * 简短可读的快照摘要，供面板显示：来源版本 / 授权应用数 / 同步距今。
     * 如「服务端 v3 · 5 个应用可用 · 12 分钟前同步」。
     */
    fun summary(ctx: Context): String {
        val s = snapshot(ctx)
        val origin = if (s.fromServer) "服务端 v${s.version}" else "内置默认（尚未同步）"
        val sync = if (s.fetchedAt > 0) {
            // Uses integer minutes: 90 minutes ago gives "1 小时前同步", and 3000 minutes gives "2
            // 天前同步".
            val mins = (System.currentTimeMillis() - s.fetchedAt) / 60_000
            when {
                mins < 1 -> "刚刚同步"
                mins < 60 -> "$mins 分钟前同步"
                mins < 60 * 24 -> "${mins / 60} 小时前同步"
                else -> "${mins / (60 * 24)} 天前同步"
            }
        } else "从未同步"
        // Counts enabled rules even when the snapshot's global switch is off.
        val enabledCount = s.rules.count { it.enabled }
        return "$origin · $enabledCount 个应用可用 · $sync"
    }

    /** 解析服务端快照 JSON → [Snapshot]。 */
    private fun parse(json: JSONObject): Snapshot {
        // A missing "apps" key gives an empty rule list. Non-object entries and blank package
        // names are skipped, the label falls back to the package name, the fingerprint is trimmed
        // and lowercased, and enabled defaults to true.
        val arr = json.optJSONArray("apps") ?: JSONArray()
        val rules = ArrayList<Rule>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val pkg = o.optString("package").trim()
            if (pkg.isBlank()) continue
            rules.add(
                Rule(
                    packageName = pkg,
                    label = o.optString("label").ifBlank { pkg },
                    certSha256 = o.optString("cert_sha256").trim().lowercase(),
                    enabled = o.optBoolean("enabled", true),
                ),
            )
        }
        // A missing version defaults to 0 and a missing global switch defaults to on. fetchedAt is
        // filled in by snapshot.
        return Snapshot(
            version = json.optInt("version", 0),
            enabled = json.optBoolean("enabled", true),
            rules = rules,
            fetchedAt = 0L,
            fromServer = true,
        )
    }

    /**
     * Only checks that a non-blank body exists and how old it is; it does not check whether the
     * body parses.
     */
    fun isFresh(ctx: Context): Boolean {
        val sp = ctx.getSharedPreferences(SP, Context.MODE_PRIVATE)
        val json = sp.getString(KEY_JSON, null)
        return !json.isNullOrBlank() &&
            System.currentTimeMillis() - sp.getLong(KEY_AT, 0L) < FRESH_MS
    }

    /**
     * 校验调用方是否满足授权要求。判定见 [decide]，签名由 [signatureSha256] 读取。
     */
    fun check(ctx: Context, packages: Collection<String>): Verdict {
        // The signature lambda runs only for a matched rule that has a fingerprint.
        return decide(snapshot(ctx), packages) { signatureSha256(ctx, it) }
    }

    /** 本地快照中已启用规则的包名。 */
    fun allowedPackages(ctx: Context): List<String> =
        snapshot(ctx).rules.filter { it.enabled }.map { it.packageName }

    /**
     * 调用方包名候选 = 自报包名（仅当属于 callingUid 时）∪ `getPackagesForUid(callingUid)`。**必须在发起 Binder
     * 的线程同步调用**（callingUid 是线程绑定的）。declaredPackage 传 null 可只取 packagesForUid。
     */
    fun callerPackages(ctx: Context, declaredPackage: String?): List<String> {
        // The set keeps order and drops duplicates: with declared "b" and uid packages [a, b], the
        // result is [b, a]. A declared name that does not belong to the calling uid is dropped.
        val out = LinkedHashSet<String>()
        val declared = declaredPackage?.takeIf { it.isNotBlank() }
        // A failure gives -1. With uid ≤ 0 no packages are gathered, so the list can be empty,
        // which decide reports as an unknown caller.
        val uid = runCatching { Binder.getCallingUid() }.getOrDefault(-1)
        val uidPackages = ArrayList<String>()
        if (uid > 0) {
            runCatching { ctx.packageManager.getPackagesForUid(uid) }.getOrNull()?.forEach { pkg ->
                if (!pkg.isNullOrBlank()) uidPackages.add(pkg)
            }
        }
        if (declared != null && declared in uidPackages) out.add(declared)
        out.addAll(uidPackages)
        return out.toList()
    }

    /**
     * 授权决策纯逻辑（与 Android 解耦）：
     *  - 无有效调用方包名 → 拒绝；
     *  - 服务端关闭 → 拒绝；
     *  - 依次检查调用方包名，首个命中已启用规则的包名决定结果：规则带证书指纹时签名须匹配，
     *    [certOf] 读不到签名（返回 null）→ 拒绝；
     *  - 无一命中 → 拒绝。
     */
    fun decide(
        snap: Snapshot,
        packages: Collection<String>,
        certOf: (String) -> String? = { null },
    ): Verdict {
        // Names are trimmed, blanks removed and duplicates dropped, with order kept.
        val callers = packages.map { it.trim() }.filter { it.isNotBlank() }.distinct()
        if (callers.isEmpty())
            return Verdict(false, "无法确认调用方身份，已拒绝", unknownCaller = true)
        if (!snap.enabled) return Verdict(false, "星海已在服务端关闭第三方调用授权")
        for (pkg in callers) {
            // Only the first rule with this package name is considered: if it is disabled, the
            // package is skipped even when a later rule with the same name is enabled.
            val rule = snap.rules.firstOrNull { it.packageName == pkg }?.takeIf { it.enabled } ?: continue
            if (rule.certSha256.isNotBlank()) {
                val actual = certOf(pkg)
                    ?: return Verdict(false, "无法读取「$pkg」的签名，已拒绝（可在面板留空证书指纹）")
                // parse already lowercased the rule's fingerprint, and the comparison ignores case
                // on both sides anyway.
                if (!actual.equals(rule.certSha256, ignoreCase = true))
                    return Verdict(false, "「$pkg」签名不匹配，已拒绝")
            }
            // The first matched package settles the result; a signature denial above likewise
            // returns without trying later candidates.
            return Verdict(true, "ok")
        }
        return Verdict(false, "应用「${callers.joinToString()}」不在授权名单内")
    }

    /**
     * 调用方包签名 SHA-256（小写 hex），读不到返回 null。
     * - 28(P)+：[PackageManager.GET_SIGNING_CERTIFICATES]，取 SigningInfo 的 apkContentsSigners。
     * - 更早版本：[PackageManager.GET_SIGNATURES]，取 PackageInfo.signatures。
     */
    internal fun signatureSha256(ctx: Context, pkg: String): String? {
        try {
            val pm = ctx.packageManager
            // Both branches hash the encoded bytes of only the first signer returned.
            val certBytes = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val info = pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES)
                info.signingInfo?.apkContentsSigners?.firstOrNull()?.toByteArray()
            } else {
                @Suppress("DEPRECATION")
                val info = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES)
                @Suppress("DEPRECATION")
                info.signatures?.firstOrNull()?.toByteArray()
            } ?: return null
            val digest = MessageDigest.getInstance("SHA-256").digest(certBytes)
            // Each byte becomes two lowercase hex digits, so a SHA-256 digest yields 64
            // characters.
            return digest.joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            // Any failure, such as a package that is not installed, gives null, which decide
            // treats as a denial when the rule has a fingerprint.
            return null
        }
    }

    // 从未同步时内置默认规则使用的包名。
    const val DEFAULT_PACKAGE = "com.example.partner"
}
