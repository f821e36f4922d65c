/*
 * Enumerates music sources with their lookup keys, display labels and two capability flags, plus
 * helpers that list the online sources and resolve stored keys.
 */
package com.brasatia.music.data

/**
 * 音源标识及其元数据。
 */
enum class MusicSource(
    val key: String,
    val label: String,
    val short: String,
    /** 是否需应用内本地解密 */
    val localDecrypt: Boolean,
    /** 是否提供热搜 */
    val hasHotSongs: Boolean,
) {
    QS("qs", "汽水音乐", "汽水", true, true),
    KW("kw", "酷我音乐", "酷我", true, false),
    WY("wy", "网易云音乐", "网易云", false, true),
    KG("kg", "酷狗音乐", "酷狗", false, true),
    QQ("qq", "QQ音乐", "QQ", false, false),
    LOCAL("local", "本地音乐", "本地", false, false);

    companion object {
        /** 可联网的音源（不含本地） */
        val ONLINE: List<MusicSource> get() = entries.filter { it != LOCAL }

        /** 按 key 查找音源，找不到时回退为 QS */
        fun of(s: String?): MusicSource = entries.firstOrNull { it.key == s } ?: QS
    }
}
