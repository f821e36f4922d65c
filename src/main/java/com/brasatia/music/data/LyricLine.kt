package com.brasatia.music.data

/**
 * 一行歌词。
 *
 * @param startMs 行起始时间
 * @param durMs 行时长
 * @param text 行文本（原文）
 * @param words 逐字数组；空列表表示仅逐行
 * @param trans 该行对应的翻译
 * @param roma 该行的罗马音/拼音/音译
 */
data class LyricLine(
    val startMs: Long,
    val durMs: Long,
    val text: String,
    val words: List<LyricWord> = emptyList(),
    val trans: String = "",
    val roma: String = ""
)
