/*
 * Maps each quality tier to the parameter string sent to a source, and resolves the tier that
 * actually applies there. LOCAL gets an empty parameter and supports no tier, so effective turns
 * every tier into LOSSLESS for it. Unknown keys passed to of also become LOSSLESS.
 */
package com.brasatia.music.data

/**
 * 用户选择的音质档位。
 */
enum class QualityTier(
    val key: String,
    val label: String,
    val hint: String,
) {
    STANDARD("standard", "标准", "约 128kbps · 省流量"),
    HIGH("high", "高品质", "约 320kbps · 推荐"),
    LOSSLESS("lossless", "无损", "FLAC 无损"),
    IMMERSIVE("immersive", "沉浸声", "环绕 / 空间音频，部分歌曲支持"),
    PANORAMA("panorama", "全景声", "杜比全景声，部分歌曲支持"),
    MASTER("master", "母带级", "Hi-Res / 母带，部分歌曲支持");

    /**
     * 发给指定 [MusicSource] 的音质参数取值；本地源一律为空。
     */
    fun param(src: MusicSource): String = when (this) {
        STANDARD -> if (src == MusicSource.LOCAL) "" else "128k"
        HIGH -> if (src == MusicSource.LOCAL) "" else "320k"
        LOSSLESS -> if (src == MusicSource.LOCAL) "" else "flac"
        IMMERSIVE -> if (src == MusicSource.LOCAL) "" else "hires"
        // QS receives "spatial" here, and every other non-local source receives "atmos".
        PANORAMA -> when (src) {
            MusicSource.QS -> "spatial"
            MusicSource.LOCAL -> ""
            else -> "atmos"
        }
        // On QS this sends "hires", the same value IMMERSIVE sends.
        MASTER -> when (src) {
            MusicSource.QS -> "hires"
            MusicSource.LOCAL -> ""
            else -> "master"
        }
    }

    /**
     * 该档位在指定 [MusicSource] 上实际有效的档位：自身不支持时按距离向两侧逐级查找
     * （先低后高），都不支持则回落 [LOSSLESS]。
     */
    fun effective(src: MusicSource): QualityTier {
        if (supportedBy(src)) return this
        // Support ignores the tier, so this loop only runs for LOCAL. For example, HIGH checks
        // STANDARD, then LOSSLESS, then out-of-range nulls, finds nothing and ends at LOSSLESS.
        for (i in 1..entries.size) {
            entries.getOrNull(ordinal - i)?.takeIf { it.supportedBy(src) }?.let { return it }
            entries.getOrNull(ordinal + i)?.takeIf { it.supportedBy(src) }?.let { return it }
        }
        return LOSSLESS
    }

    /** 该档位是否在 [src] 上可用：除本地源外都可用。 */
    fun supportedBy(src: MusicSource): Boolean = src != MusicSource.LOCAL

    companion object {
        /**
         * A null key matches no entry and yields LOSSLESS.
         */
        fun of(key: String?): QualityTier = entries.firstOrNull { it.key == key } ?: LOSSLESS
    }
}
