/*
 * Resolves a song's lyric lines through a fallback chain and stores most outcomes with
 * Api.cacheLyric. Lines from the song's own platform come first; if there are none, a WY id
 * matched by name and artist supplies them. Own-platform lines without any translation get WY
 * translation text merged in by Lyrics.attachTrans. When a cross-platform step fails, the function
 * returns without caching, so the next call tries again.
 */
package com.brasatia.music.data

import kotlinx.coroutines.CancellationException

/** 歌词：本平台 → 跨平台网易歌词降级，缺译文时跨平台补译文，结果写入内存缓存。 */
suspend fun lyricFor(song: Song): List<LyricLine> {
    // The key includes the name, so the same id under a different name gets a separate cache
    // entry.
    val cacheKey = "${song.source.key}|${song.id}|${song.name}"
    Api.lyricCache[cacheKey]?.let { return it }       // 已缓存的不再打网络（含空）
    val local = runCatching {
        when (song.source) {
            MusicSource.QS                -> Api.qsLyric(song.id)
            MusicSource.WY                -> Api.wyLyricById(song.id)
            MusicSource.KG                -> Api.kgLyric(song.id)
            MusicSource.QQ                -> Api.qqLyric(song.id, song.name, song.artist)
            // These two sources have no own-platform lookup and go straight to the WY match.
            MusicSource.KW, MusicSource.LOCAL -> emptyList()
        }
    }.onFailure {
        DebugLog.w("LYRIC", "本平台歌词失败 src=${song.source.key}：${it.message}")
    }.getOrElse { emptyList() }
    if (local.isEmpty()) {
        val cross = runCatching {                     // 跨平台：网易按 name+artist 匹配歌词
            val wyId = Api.matchWyId(song.name, song.artist)
            // A blank match id skips the lyric request. A failure is logged and not cached, so a
            // later request tries again; a cancellation is passed on.
            if (wyId.isBlank()) emptyList() else Api.wyLyricById(wyId)
        }.getOrElse {
            if (it is CancellationException) throw it
            DebugLog.w("LYRIC", "跨平台歌词失败 src=${song.source.key}：${it.message}")
            return emptyList()
        }
        DebugLog.i("LYRIC", "本平台无歌词，跨平台结果 ${cross.size} 行 src=${song.source.key} name=${song.name}")
        return Api.cacheLyric(cacheKey, cross)
    }
    val transN = local.count { it.trans.isNotBlank() }
    DebugLog.i("LYRIC", "本平台歌词 ${local.size} 行，原生译文 $transN 行，罗马音 ${local.count { it.roma.isNotBlank() }} 行 src=${song.source.key} name=${song.name}")
    // One natively translated line is enough to skip the translation lookup, for example 1 of 40
    // lines.
    if (transN > 0) return Api.cacheLyric(cacheKey, local)
    // 无译文：跨平台按 name+artist 匹配网易译文，经 Lyrics.attachTrans 回填到本平台歌词。
    val transText = runCatching {
        Api.wyTransByMatch(song.name, song.artist, song.durationMs)
    }.onFailure {
        DebugLog.w("LYRIC", "跨平台补译文失败：${it.message}")
    }.getOrElse { if (it is CancellationException) throw it; return local }   // 失败不缓存，下次重试
    // An empty result lands here and caches the untranslated lines.
    if (transText.isBlank()) {
        DebugLog.i("LYRIC", "未找到译文 name=${song.name}")
        return Api.cacheLyric(cacheKey, local)
    }
    // attachTrans receives the raw text and the untranslated lines, so the matched count may come
    // out below local.size.
    val merged = Lyrics.attachTrans(local, transText)
    val matched = merged.count { it.trans.isNotBlank() }
    DebugLog.i("LYRIC", "跨平台补译文命中 $matched/${local.size} 行 from=wy name=${song.name}")
    return Api.cacheLyric(cacheKey, merged)
}
