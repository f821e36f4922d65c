package com.brasatia.music.ui

import androidx.media3.datasource.cache.Cache
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import java.io.File

/** 进程内每个目录只建一个 SimpleCache（同目录两个实例会抛异常），释放后再取会重建。 */
object MusicMediaCache {
    const val MAX_PART_BYTES = 5L * 1024 * 1024
    const val CACHE_LIMIT_BYTES = 1024L * 1024 * 1024

    private val caches = HashMap<String, SimpleCache>()

    /** limitBytes > 0 时按它淘汰，否则按 maxPartOrLimitBytes。 */
    @Suppress("DEPRECATION")
    @Synchronized
    fun get(dir: File, maxPartOrLimitBytes: Long, limitBytes: Long): Cache =
        caches[dir.absolutePath]?.takeIf { SimpleCache.isCacheFolderLocked(dir) }
            ?: SimpleCache(dir, LeastRecentlyUsedCacheEvictor(if (limitBytes > 0) limitBytes else maxPartOrLimitBytes))
                .also { caches[dir.absolutePath] = it }
}
