/*
 * Clears the media cache through the view model, writes the cache version counter back as its read
 * value plus one, then shows a toast.
 */
package com.brasatia.music.ui

import androidx.compose.runtime.MutableIntState

internal class CacheClearAction(
    private val vm: MusicViewModel,
    private val cacheVersion: MutableIntState
) : () -> Unit {

    override fun invoke() {
        vm.clearMediaCache()
        writeCacheVersion(cacheVersion, readCacheVersion(cacheVersion) + 1)
        vm.toast = "已清空播放缓存"
    }
}
