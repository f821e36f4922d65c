/*
 * Saves a song as a tagged audio file in this order: Api.stream gets a link, fetch writes it to a
 * part file in cacheDir, and it is then decrypted or copied into the music folder. TagWriter
 * writes into that final file, so tagging comes last. Failures while fetching lyrics or the cover
 * are swallowed, and the file is saved without them. Earlier failures throw out of download.
 */
package com.brasatia.music.data

import android.content.Context
import android.os.Environment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/** 下载：取下载链接 → 带进度下载 → 需要时本地解密 → 写标签 → 存入音乐目录。 */
object Downloader {
    data class Result(val ok: Boolean, val message: String, val quality: String)

    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    suspend fun download(
        ctx: Context, song: Song, tier: QualityTier, opts: TagWriter.Opts,
        onProgress: (Float, String) -> Unit,
    ): Result {
        /**
         * Passing "download" adds req=download to the link query.
         */
        val info = Api.stream("download.php", "download", song, tier)
        /**
         * The name depends only on source key and id, so downloading the same song again
         * overwrites this part file.
         */
        val part = File(ctx.cacheDir, "dl_${song.source.key}_${song.id}.part")
        fetch(info.url, part) { p -> onProgress(p, "下载中 ${(p * 100).toInt()}%") }
        onProgress(1f, "保存中…")
        val dir = ctx.getExternalFilesDir(Environment.DIRECTORY_MUSIC) ?: File(ctx.filesDir, "music")
        /**
         * Characters not allowed in file names become _: artist "AC/DC" with title "T.N.T?" gives
         * "AC_DC - T.N.T_".
         */
        val name = "${song.artist} - ${song.name}".replace(Regex("[\\\\/:*?\"<>|]"), "_")
        val dest = File(dir.apply { mkdirs() }, "$name.${info.ext}")
        withContext(Dispatchers.IO) {
            // The part file is deleted only after decrypt or copy succeeds; if either throws, it
            // stays in cacheDir. Both branches overwrite an existing file with the same name.
            if (info.encrypted) decrypt(part, dest, info.key).also { part.delete() }
            else { part.copyTo(dest, overwrite = true); part.delete() }
        }
        val lines = if (opts.lyric || opts.trans || opts.roma) runCatching { Api.getLyric(song) }.getOrElse { emptyList() } else emptyList()
        val cover = if (opts.cover && song.cover.isNotBlank()) runCatching { bytes(Api.httpsCover(song.cover)) }.getOrNull() else null
        withContext(Dispatchers.IO) {
            val tagged = TagWriter.write(dest, song.name, song.artist, song.album, Lyrics.toLrc(lines),
                Lyrics.toTransLrc(lines), Lyrics.toRomaLrc(lines), cover, opts)
            DebugLog.i("DOWNLOAD", "已保存 ${dest.name} tags=$tagged quality=${info.quality}")
        }
        return Result(true, dest.absolutePath, info.quality)
    }

    /** 下载到文件，按 Content-Length 报告 0..1 进度。 */
    suspend fun fetch(url: String, dst: File, onProgress: (Float) -> Unit) = withContext(Dispatchers.IO) {
        val req = Request.Builder().url(url).header("User-Agent", "BrasatiaMusic/1.0.0 (Android)").build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) error("下载失败（HTTP ${resp.code}）")
            val body = resp.body ?: error("下载失败：响应为空")
            val total = body.contentLength()
            dst.parentFile?.mkdirs()
            body.byteStream().use { input ->
                dst.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    var done = 0L
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        // contentLength is -1 when unknown, and then no progress is reported. With
                        // 1 000 000 bytes declared, 262 144 read reports 0.262. coerceAtMost keeps
                        // the value at 1 if more bytes arrive than were declared.
                        if (total > 0) onProgress((done.toFloat() / total).coerceAtMost(1f))
                    }
                }
            }
        }
    }

    private suspend fun bytes(url: String): ByteArray = withContext(Dispatchers.IO) {
        client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
            if (!resp.isSuccessful) error("HTTP ${resp.code}")
            // A missing body gives an empty array instead of an error.
            resp.body?.bytes() ?: ByteArray(0)
        }
    }

    /** 本地解密：AES/CTR，key 为 32 位十六进制，IV 全零；播放与下载共用。 */
    fun decrypt(src: File, dst: File, key: String) {
        // Each pair of hex digits becomes one byte: "0a1b" gives 0x0a, 0x1b, and 32 digits give 16
        // bytes. An odd last digit is ignored, and a non-hex pair throws NumberFormatException.
        val k = ByteArray(key.length / 2) { key.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        // CTR without padding makes the output exactly as long as the input.
        val cipher = Cipher.getInstance("AES/CTR/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(k, "AES"), IvParameterSpec(ByteArray(16)))
        CipherInputStream(src.inputStream(), cipher).use { input -> dst.outputStream().use { input.copyTo(it) } }
    }
}
