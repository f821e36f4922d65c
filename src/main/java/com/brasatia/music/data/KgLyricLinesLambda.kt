/*
 * Defers parsing of KRC text until invoked, passing true to Lyrics.parseKrc.
 */
package com.brasatia.music.data

/** 酷狗 KRC 歌词解析（含译文）。 */
class KgLyricLinesLambda(private val krc: String) : () -> List<LyricLine> {
    override fun invoke(): List<LyricLine> = Lyrics.parseKrc(krc, true)
}
