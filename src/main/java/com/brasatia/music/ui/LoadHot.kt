/*
 * Loads hot searches for a source and applies them only if it is still the selected search source,
 * so stale replies are dropped.
 */
package com.brasatia.music.ui

import com.brasatia.music.data.Api
import com.brasatia.music.data.MusicSource

/**
 * 抓取该源热搜；仅当搜索源仍是该源时写入缓存与界面。
 * 失败且当前没有热词时只更新标题。
 */
internal suspend fun MusicViewModel.fetchHot(src: MusicSource) {
    try {
        val hd = Api.hot(src)
        if (prefs.searchSource == src) {
            hotCache[src.key] = hd
            hotTitle = hd.title
            hotWords = hd.words
            hotSongs = hd.songs
        }
    } catch (e: Exception) {
        if (prefs.searchSource == src && hotWords.isEmpty()) hotTitle = src.short + "热搜"
    } finally {
        // Cleared on every outcome, even for a stale source.
        hotLoading = false
    }
}
