/*
 * Persists one encrypted login session per source in private SharedPreferences, under "ck_" plus
 * the source key. Saving serializes the session to JSON, encrypts it with an AES-256-GCM key kept
 * in the Android keystore, and stores Base64 of the IV followed by the ciphertext. Loading
 * reverses these steps and returns null on any failure.
 */
package com.brasatia.music.data

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

/**
 * 账号 cookie 持久化：AES-256-GCM 加密后写入 SharedPreferences。主密钥在 AndroidKeyStore
 * 中生成（不可导出，绑定设备）。
 * 任何钥库/加解密失败一律视为"无会话"，绝不向上抛异常。
 * KEY_ALIAS 对已安装用户不可变，否则旧会话无法解密。
 */
object PlatformStore {

    private const val ANDROID_KEYSTORE = "AndroidKeyStore"
    private const val PREFS = "brasatia_platform_secure"
    private const val KEY_ALIAS = "brasatia_platform_ck_v1"
    private const val GCM_IV_BYTES = 12
    private const val GCM_TAG_BITS = 128

    /**
     * Created once on first use, and load(null) must run before any entries are read.
     */
    private val keystore: KeyStore by lazy {
        KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
    }

    private fun prefs(ctx: Context) =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun keyOf(s: MusicSource) = "ck_" + s.key

    /** 取主密钥：已存在则直接复用，否则在钥库生成。 */
    private fun secretKey(): SecretKey {
        // Reusing the stored entry keeps earlier ciphertexts decryptable, and a new key is
        // generated only when the alias is absent.
        val existing = keystore.getEntry(KEY_ALIAS, null) as? KeyStore.SecretKeyEntry
        if (existing != null) return existing.secretKey
        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build()
        val gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        gen.init(spec)
        return gen.generateKey()
    }

    /** 输出为 Base64(IV + 密文) */
    private fun encrypt(plain: String): String {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, secretKey())
        // The keystore picks a random IV for each encryption, so the IV must travel with the
        // ciphertext.
        val iv = cipher.iv
        val ct = cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(iv + ct, Base64.NO_WRAP)
    }

    private fun decrypt(encoded: String): String? {
        return try {
            val bytes = Base64.decode(encoded, Base64.NO_WRAP)
            // Input no longer than the 12-byte IV is rejected early, and a tampered payload fails
            // the tag check in doFinal and lands in the catch.
            if (bytes.size <= GCM_IV_BYTES) return null
            val iv = bytes.copyOfRange(0, GCM_IV_BYTES)
            val ct = bytes.copyOfRange(GCM_IV_BYTES, bytes.size)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, secretKey(), GCMParameterSpec(GCM_TAG_BITS, iv))
            cipher.doFinal(ct).toString(Charsets.UTF_8)
        } catch (t: Throwable) {
            null
        }
    }

    fun save(ctx: Context, s: PlatformSession) {
        // Any failure, including key generation or encryption, is swallowed and nothing is
        // written, so an earlier stored value for this source stays.
        runCatching {
            val obj = JSONObject()
                .put("cookie", s.cookie)
                .put("uid", s.uid)
                .put("nickname", s.nickname)
                .put("avatar", s.avatar)
            prefs(ctx).edit().putString(keyOf(s.source), encrypt(obj.toString())).apply()
        }
    }

    fun load(ctx: Context, src: MusicSource): PlatformSession? {
        val raw = prefs(ctx).getString(keyOf(src), null) ?: return null
        val json = decrypt(raw) ?: return null
        // A decrypted blob that is not valid JSON, or whose cookie is missing or blank, is
        // reported as no session.
        return runCatching {
            val o = JSONObject(json)
            PlatformSession(src, o.optString("cookie"), o.optString("uid"), o.optString("nickname"), o.optString("avatar"))
        }.getOrNull()?.takeIf { it.cookie.isNotBlank() }
    }

    /**
     * LOCAL is never probed, even if a session for it was saved.
     */
    fun loadAll(ctx: Context): Map<MusicSource, PlatformSession> =
        MusicSource.ONLINE.mapNotNull { s -> load(ctx, s)?.let { s to it } }.toMap()

    fun clear(ctx: Context, src: MusicSource) {
        prefs(ctx).edit().remove(keyOf(src)).apply()
    }

    fun clearAll(ctx: Context) {
        // The keystore key survives, so later saves reuse it.
        prefs(ctx).edit().clear().apply()
    }
}
