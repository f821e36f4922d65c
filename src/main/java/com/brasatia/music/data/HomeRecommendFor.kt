/*
 * Builds the home recommendation per source: WY and KG fill only the playlist slot, QQ only the
 * song slot, and other sources use Api.hot with a fallback title.
 */
package com.brasatia.music.data

/** 首页推荐：网易/酷狗取推荐歌单，QQ 取热歌榜，其余取该平台热歌榜。 */
suspend fun homeRecommendFor(source: MusicSource): RecommendData = when (source) {
    MusicSource.WY -> RecommendData("网易云 · 推荐歌单", Api.wyPlaylists(30), emptyList())
    MusicSource.KG -> RecommendData("酷狗 · 推荐歌单", Api.kgPlaylists(30), emptyList())
    MusicSource.QQ -> RecommendData("QQ 音乐 · 热歌榜", emptyList(), Api.qqTopSongs(26, 30))
    else           -> Api.hot(source).let { RecommendData(it.title.ifBlank { "${source.short}热歌榜" }, emptyList(), it.songs) }
}
