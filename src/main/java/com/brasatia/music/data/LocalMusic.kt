/*
 * Scans the device's MediaStore audio tables on every storage volume and turns each usable row
 * into a Song, then splits the songs into shown and blocked lists using the LocalBlock rules. scan
 * runs on the IO dispatcher. It builds two projections, lists the volume URIs, and queries each
 * volume, falling back to the smaller projection when needed. It then filters rows one by one and
 * sorts both results by lowercased title into a LocalScan. playableUri and uriOf hand back the
 * content URI string that scan stored in each Song.
 */
package com.brasatia.music.data

import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 本地音乐扫描。
 *
 *  - **枚举**全部外部存储卷以及 INTERNAL 卷。
 *  - 用 MIME + `is_music` + 扩展名判断是否为音频。
 *  - 标题兜底为去掉扩展名的 `_display_name`，再兜底为“未知歌曲”，绝不渲染空白行。
 */
object LocalMusic {

    suspend fun scan(
        context: Context,
        config: LocalBlock.Config = LocalBlock.Config(),
    ): LocalScan = withContext(Dispatchers.IO) {
        // Both maps use the key "volumeUri#id", so the same row id on two volumes stays separate,
        // while a repeated key replaces the earlier entry.
        val out = LinkedHashMap<String, Song>()
        val outBlocked = LinkedHashMap<String, BlockedLocalSong>()
        val blockedByReason = LinkedHashMap<String, Int>()
        // scanned counts every cursor row. skipped counts pending, non-audio, bad-id and blocked
        // rows, so blocked rows are counted both here and in the blocked list.
        var scanned = 0
        var skipped = 0

        // IS_PENDING is requested only on Android Q and later, because the column is only
        // referenced on those versions.
        val baseColumns = buildList {
            add(MediaStore.Audio.Media._ID)
            add(MediaStore.Audio.Media.TITLE)
            add(MediaStore.Audio.Media.ARTIST)
            add(MediaStore.Audio.Media.ALBUM)
            add(MediaStore.Audio.Media.ALBUM_ID)
            add(MediaStore.Audio.Media.DURATION)
            add(MediaStore.Audio.Media.DISPLAY_NAME)
            add(MediaStore.Audio.Media.MIME_TYPE)
            add(MediaStore.Audio.Media.IS_MUSIC)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                add(MediaStore.Audio.Media.IS_PENDING)
            }
        }.toTypedArray()

        // The path columns feed LocalBlock.judge for folder-based rules; if the provider rejects
        // them, the base projection is tried instead.
        val pathColumns = baseColumns + buildList {
            @Suppress("DEPRECATION")
            add(MediaStore.Audio.Media.DATA)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                add(MediaStore.Audio.Media.RELATIVE_PATH)
            }
        }.toTypedArray()

        // 1) 枚举需要扫描的卷（包含外置 SD / OTG）
        val targetVolumes = mutableListOf<Uri>()
        // On Q and later, each external volume name, such as an SD card or OTG drive, gets its own
        // audio content URI; any enumeration error is logged and the fallback below applies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                val names: Set<String> = MediaStore.getExternalVolumeNames(context)
                names.forEach { n ->
                    targetVolumes += MediaStore.Audio.Media.getContentUri(n)
                }
            } catch (t: Throwable) {
                DebugLog.w("LOCAL", "枚举存储卷失败：${t.message}")
            }
        }
        // When enumeration yields nothing, either before Q or after a failure, the primary
        // external URI is used; the internal volume is always appended last.
        if (targetVolumes.isEmpty()) targetVolumes += MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        targetVolumes += MediaStore.Audio.Media.INTERNAL_CONTENT_URI

        // 记录当前屏蔽规则摘要
        DebugLog.i("LOCAL", "屏蔽规则 ${LocalBlock.summary(config)}")

        // Each volume runs inside its own runCatching, so one failing volume is logged and the
        // loop moves on; kept and block are per-volume counts for the log line.
        for (baseUri in targetVolumes) {
            var kept = 0
            var block = 0
            runCatching {
                // 先试带 _data/relative_path 的完整投影，失败再降级为基础投影
                val cursor = runCatching {
                    // The fallback runs both when the query throws and when it returns null,
                    // because either way getOrNull gives null to the elvis operator.
                    context.contentResolver.query(baseUri, pathColumns, null, null, null)
                }.onFailure { DebugLog.w("LOCAL", "路径列查询失败，降级基础列：${it.message}") }
                    .getOrNull()
                    ?: runCatching {
                        context.contentResolver.query(baseUri, baseColumns, null, null, null)
                    }.onFailure { DebugLog.w("LOCAL", "基础列查询也失败：${it.message}") }
                        .getOrNull()

                // If both queries give null, this volume adds nothing; use closes the cursor even
                // when a row throws.
                cursor?.use { c ->
                    val idIdx = c.getColumnIndex(MediaStore.Audio.Media._ID)
                    val titleIdx = c.getColumnIndex(MediaStore.Audio.Media.TITLE)
                    val artistIdx = c.getColumnIndex(MediaStore.Audio.Media.ARTIST)
                    val albumIdx = c.getColumnIndex(MediaStore.Audio.Media.ALBUM)
                    val albumIdIdx = c.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)
                    val durIdx = c.getColumnIndex(MediaStore.Audio.Media.DURATION)
                    val nameIdx = c.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME)
                    val mimeIdx = c.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE)
                    val isMusicIdx = c.getColumnIndex(MediaStore.Audio.Media.IS_MUSIC)
                    val isPendingIdx = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                        c.getColumnIndex(MediaStore.Audio.Media.IS_PENDING) else -1
                    @Suppress("DEPRECATION")
                    val dataIdx = c.getColumnIndex(MediaStore.Audio.Media.DATA)
                    // Under the base projection, or before Q, dataIdx and relIdx are -1 and
                    // getStringSafe turns them into empty strings for judge.
                    val relIdx = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                        c.getColumnIndex(MediaStore.Audio.Media.RELATIVE_PATH) else -1
                    // Without an _ID column no row can form a URI, so the whole volume is skipped.
                    if (idIdx < 0) return@use

                    while (c.moveToNext()) {
                        scanned++
                        // 跳过仍处于 is_pending 状态的条目
                        if (isPendingIdx >= 0 && runCatching { c.getInt(isPendingIdx) }.getOrDefault(0) == 1) {
                            skipped++
                            continue
                        }

                        val displayName = getStringSafe(c, nameIdx)
                        val mime = getStringSafe(c, mimeIdx)
                        // Example: "Live.Set.MP3" gives "mp3"; a name with no dot gives an empty
                        // extension.
                        val ext = displayName.substringAfterLast('.', "").lowercase(Locale.ROOT)
                        // Any one signal is enough: an audio/ MIME type, a nonzero is_music, or a
                        // listed extension. For example, a "video/mp4" row with is_music 0 still
                        // passes if its name ends in ".m4b".
                        val isAudio = mime.startsWith("audio/", ignoreCase = true)
                            || (isMusicIdx >= 0 && runCatching { c.getInt(isMusicIdx) }.getOrDefault(0) != 0)
                            || ext in setOf("mp3", "flac", "m4a", "aac", "wav", "ogg", "wma", "ape", "aiff", "opus", "mp4", "m4b")
                        if (!isAudio) {
                            skipped++
                            continue
                        }

                        var name = getStringSafe(c, titleIdx)
                        if (name.isBlank()) {
                            // Example: a blank title with "track01.flac" becomes "track01"; ".mp3"
                            // strips to an empty string and becomes "未知歌曲".
                            name = displayName.substringBeforeLast('.', displayName)
                                .ifBlank { "未知歌曲" }
                        }
                        // An unreadable id defaults to -1 and the row is dropped, because it
                        // cannot build a content URI.
                        val id = runCatching { c.getLong(idIdx) }.getOrDefault(-1L)
                        if (id < 0) {
                            skipped++
                            continue
                        }
                        val rawArtist = getStringSafe(c, artistIdx)
                        // MediaStore 对无歌手信息的条目常填 `<unknown>`，此时留空
                        val artist = if (rawArtist == "<unknown>") "" else rawArtist
                        val album = getStringSafe(c, albumIdx)
                        // When the album id is missing or unreadable it defaults to 0, and
                        // coverUrl is left empty.
                        val albumId = if (albumIdIdx >= 0) runCatching { c.getLong(albumIdIdx) }.getOrDefault(0L) else 0L
                        val duration = if (durIdx >= 0) runCatching { c.getLong(durIdx) }.getOrDefault(0L) else 0L
                        val isMusic = if (isMusicIdx >= 0) runCatching { c.getInt(isMusicIdx) }.getOrDefault(0) else 0

                        val song = Song(
                            id = id.toString(),
                            name = name,
                            artist = artist,
                            album = album,
                            cover = if (albumId > 0L)
                                "$ALBUM_ART_BASE/$albumId" else "",
                            durationMs = duration,
                            source = MusicSource.LOCAL,
                            uri = ContentUris.withAppendedId(baseUri, id).toString(),
                        )
                        val key = "${baseUri}#${id}"

                        val rel = getStringSafe(c, relIdx)
                        val data = getStringSafe(c, dataIdx)
                        val verdict = LocalBlock.judge(
                            config,
                            song.uri,
                            name,
                            displayName,
                            artist,
                            album,
                            rel,
                            data,
                            duration,
                            isMusic,
                        )
                        if (verdict.blocked) {
                            outBlocked[key] = BlockedLocalSong(song, verdict.reason)
                            // The reason text before the full-width colon is used as the tally
                            // bucket; for example, "A：B" counts under "A", and a reason with no
                            // colon counts under its full text.
                            val bucket = verdict.reason.substringBefore("：")
                            blockedByReason[bucket] = (blockedByReason[bucket] ?: 0) + 1
                            skipped++
                            block++
                        } else {
                            out[key] = song
                            kept++
                        }
                    }
                }
            }.onFailure { DebugLog.w("LOCAL", "扫描 $baseUri 失败：${it.message}") }
            DebugLog.i("LOCAL", "扫描卷 $baseUri 命中 $kept 条，屏蔽 $block 条")
        }

        // Titles are lowercased with Locale.ROOT so the sort order does not change with the device
        // language; sortedBy is stable, so equal titles keep their insertion order.
        val list = out.values.sortedBy { it.name.lowercase(Locale.ROOT) }
        val blocked = outBlocked.values.sortedBy { it.song.name.lowercase(Locale.ROOT) }
        DebugLog.i(
            "LOCAL",
            "本地音乐扫描完成：共 $scanned 行，跳过 $skipped，显示 ${list.size} 首，屏蔽 ${blocked.size} 首" +
                " 原因分布=$blockedByReason",
        )
        LocalScan(list, blocked)
    }

    /** 直接返回歌曲的 content Uri 字符串。 */
    fun playableUri(song: Song): String = song.uri

    /**
     * Returns null for a blank uri; otherwise it returns the parsed content URI.
     */
    fun uriOf(song: Song): Uri? = song.uri.takeIf { it.isNotBlank() }?.let { Uri.parse(it) }

    /// 安全读取字符串字段：列不存在或值为 null 时返回空串。
    private fun getStringSafe(c: Cursor, idx: Int): String =
        if (idx < 0) "" else c.getString(idx).orEmpty()

    /**
     * Cover URLs always use the external volume's album-art path plus albumId, whichever volume
     * the song came from.
     */
    private const val ALBUM_ART_BASE = "content://media/external/audio/albumart"

}
