/*
 * Refreshes qqFavDirs from the platform and keeps qqFavDirId pointing at a directory that exists.
 * After an empty reply or an exception, the list falls back to the single liked directory only if
 * it was empty. qqFavDirsLoading is cleared in finally.
 */
package com.brasatia.music.ui

import com.brasatia.music.data.DebugLog
import com.brasatia.music.data.PlatformApi

/** 加载 QQ 收藏歌单目录列表；失败或为空时兜底只给"我喜欢"（dirId 201）。 */
internal suspend fun MusicViewModel.loadQqFavDirs(cookie: String) {
    try {
        val dirs = PlatformApi.qqFavDirs(cookie)
        if (dirs != null && dirs.isNotEmpty()) {
            qqFavDirs = dirs
            // 当前选中的目录不在新列表里 → 退回"我喜欢"
            if (dirs.none { it.dirId == qqFavDirId }) qqFavDirId = 201L
        } else if (qqFavDirs.isEmpty()) {
            qqFavDirs = listOf(PlatformApi.QqDir(201L, 0L, "我喜欢", 0))
        }
    } catch (e: Exception) {
        DebugLog.w("QQFAV", "歌单加载失败：${e.message}")
        if (qqFavDirs.isEmpty()) qqFavDirs = listOf(PlatformApi.QqDir(201L, 0L, "我喜欢", 0))
    } finally {
        qqFavDirsLoading = false
    }
}
