/*
 * Saves the media cache size given in mb through the prefs, then shows a toast that includes
 * label.
 */
package com.brasatia.music.ui

import androidx.compose.runtime.MutableIntState

internal class CacheSizeAction(
    private val vm: MusicViewModel,
    private val mb: Int,
    private val label: String,
    private val cacheVersion: MutableIntState
) : () -> Unit {

    override fun invoke() {
        vm.prefs.updateMediaCacheMb(mb)
        // The counter is written back as its read value plus one, so 2 becomes 3.
        writeCacheVersion(cacheVersion, readCacheVersion(cacheVersion) + 1)
        vm.toast = "已设为 $label，下次启动生效"
    }
}
