/*
 * Fetches home recommendations for src and caches and shows them only while src is still the
 * chosen home platform. recLoading is cleared on every path.
 */
package com.brasatia.music.ui

import com.brasatia.music.data.Api
import com.brasatia.music.data.DebugLog
import com.brasatia.music.data.MusicSource

/**
 * 拉指定平台的推荐数据，写进缓存并应用；失败时若首页还空着就只设个标题。
 */
internal suspend fun MusicViewModel.loadRecommend(src: MusicSource) {
    try {
        try {
            val data = Api.homeRecommend(src)
            // 用户已经换了别的源就不覆盖
            if (prefs.homePlatform == src) {
                recCache.put(src.key, data)
                applyRecommend(data)
            }
        } catch (e: Exception) {
            // 失败时不清空既有的歌单 / 歌曲，首页还空着时只设标题
            DebugLog.e("HOME", "loadRecommend ${src.key} 失败：${e.message}", e)
            if (prefs.homePlatform == src && recPlaylists.isEmpty() && recSongs.isEmpty()) {
                recTitle = "${src.short}推荐"
            }
        }
    } finally {
        recLoading = false
    }
}
