/*
 * Decides whether a local audio track should be hidden from the library, using a Config of toggles
 * and word lists. judge runs its checks in a fixed order and returns at the first match, with a
 * reason: allow list, block list, master switch, short duration, directory words, built-in name
 * words, custom words, then missing tags. Because both manual lists are checked before the enabled
 * flag, manual choices still apply when filtering is switched off. summary renders a config as one
 * line of flags and counts.
 */
package com.brasatia.music.data

object LocalBlock {

    /**
     * 路径目录关键词 —— 命中「目录/路径」即拦（系统铃声、通知、录音、缓存、聊天附件等目录）。
     */
    val DEFAULT_DIR_WORDS = listOf(
        "ringtones", "notifications", "alarms", "recordings", "/record/",
        "android/data", "android/obb",
        "/cache/", "/.cache/",
        "/temp/", "/tmp/",
        "micromsg", "mobileqq", "tencent/mm", "com.tencent.mm", "com.tencent.mobileqq", "whatsapp",
        "voicenote", "soundrecord", "/voice/", "voice_messages",
        "audiocache", "musiccache", "audio_cache",
        "/录音/", "/语音/"
    )

    /**
     * 名称关键词 —— 命中「名称/标题」即拦。常见内容：录音 / 语音消息 / 通话录音 / 微信 / 铃声 / 闹钟 / 试听 / 音频残留扩展名。
     */
    val DEFAULT_NAME_WORDS = listOf(
        "录音", "语音消息", "通话录音", "语音", "微信", "未命名", "无标题",
        "提示音", "铃声", "闹钟", "试听", "片段",
        "ringtone", "notification", "alarm",
        "aud_", "rec_", "voice_", "record_", "msg_", "untitled",
        ".amr", ".silk", ".slk", ".awb", ".m4r"
    )

    /** 过滤短音频候选阈值（秒）。0 = 关闭长度过滤。 */
    val SHORT_OPTIONS = listOf(0, 30, 60, 90, 120)

    /**
     * 拦截配置。
     *
     * @param enabled 总开关
     * @param shortSec 短音频阈值（秒）
     * @param dirsEnabled 启用目录关键词过滤
     * @param keywordsEnabled 启用名称关键词过滤
     * @param noMetaEnabled 启用「无音乐标记」过滤（无音乐标记 + 无歌手 + 无专辑）
     * @param customWords 自定义名称关键词（命中文件名/路径/艺术家/专辑）
     * @param blockedUris 手动屏蔽集合，按 URI 拉黑
     * @param allowedUris 手动允许集合；命中后忽略所有过滤
     */
    data class Config(
        val enabled: Boolean = true,
        val shortSec: Int = 60,
        val dirsEnabled: Boolean = true,
        val keywordsEnabled: Boolean = true,
        val noMetaEnabled: Boolean = false,
        val customWords: List<String> = emptyList(),
        val blockedUris: Set<String> = emptySet(),
        val allowedUris: Set<String> = emptySet()
    )

    /**
     * A passing track always gets blocked false with an empty reason; only blocks fill in reason.
     */
    data class Verdict(val blocked: Boolean, val reason: String = "")

    fun judge(
        cfg: Config,
        uri: String,
        title: String,
        dispName: String,
        artist: String,
        album: String,
        relPath: String,
        dataPath: String,
        durationMs: Long,
        trackNo: Int
    ): Verdict {
        // A blank URI skips both manual lists, so it can never be allowed or blocked by hand.
        if (uri.isNotBlank() && uri in cfg.allowedUris) return Verdict(false)
        if (uri.isNotBlank() && uri in cfg.blockedUris) return Verdict(true, "手动屏蔽")
        if (!cfg.enabled) return Verdict(false)

        // Lowercasing lets the lowercase word lists match case-insensitively, and the newline
        // keeps a word from matching across the join of the two fields.
        val path = (relPath + "\n" + dataPath).lowercase()
        val tl = (title + "\n" + dispName).lowercase()

        // 1. 短音频
        if (cfg.shortSec > 0 && durationMs > 0 && durationMs < cfg.shortSec * 1000L) {
            // Example: with shortSec 60 and durationMs 45500, 45500 < 60000, so the track is
            // blocked and the reason shows 45s from integer division. A zero or negative duration
            // counts as unknown and is never blocked here.
            return Verdict(true, "短音频 ${durationMs / 1000}s < ${cfg.shortSec}s")
        }

        // 2. 目录关键词
        if (cfg.dirsEnabled) {
            val hit = DEFAULT_DIR_WORDS.firstOrNull { path.contains(it) }
            // Only the path fields are searched, and the reported hit is the first listed word
            // that matches.
            if (hit != null) return Verdict(true, "系统/应用目录：$hit")
        }

        // 3. 名称关键词（标题 + 文件名）
        if (cfg.keywordsEnabled) {
            val hit = DEFAULT_NAME_WORDS.firstOrNull { tl.contains(it) }
            // Only the title and display name are searched, so extension words such as .amr catch
            // them through the file name.
            if (hit != null) return Verdict(true, "名称关键词：$hit")
        }

        // 4. 自定义名称关键词
        if (cfg.customWords.isNotEmpty()) {
            val hit = cfg.customWords.firstOrNull {
                // Each entry is trimmed and lowercased when checked, and blank entries are
                // skipped. Unlike the built-in lists, these words also search the artist and
                // album, and the reason shows the entry as stored.
                val w = it.trim().lowercase()
                w.isNotEmpty() && (tl.contains(w) || path.contains(w) || artist.lowercase().contains(w) || album.lowercase().contains(w))
            }
            if (hit != null) return Verdict(true, "自定义规则：$hit")
        }

        // 5. 无音乐标记 —— 且无歌手 + 无专辑。
        if (cfg.noMetaEnabled && trackNo == 0 && artist.isBlank() && album.isBlank()) {
            // A trackNo of 0 is taken to mean there is no track tag. This rule is off by default
            // in Config.
            return Verdict(true, "无音乐标记且无歌手/专辑")
        }

        return Verdict(false)
    }

    fun summary(cfg: Config): String =
        "enabled=${cfg.enabled} short=${cfg.shortSec}s dirs=${cfg.dirsEnabled} " +
            "keywords=${cfg.keywordsEnabled} noMeta=${cfg.noMetaEnabled} " +
            "custom=${cfg.customWords.size} blocked=${cfg.blockedUris.size} allowed=${cfg.allowedUris.size}"
}
