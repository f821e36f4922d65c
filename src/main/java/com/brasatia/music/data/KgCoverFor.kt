/*
 * Fetches one KG album cover while holding a semaphore permit, pairing it with its aid.
 */
package com.brasatia.music.data

import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/** 单张专辑封面：持有信号量许可时取 aid 对应封面，返回 aid → 封面 */
suspend fun kgCoverFor(sem: Semaphore, aid: String): Pair<String, String> = sem.withPermit {
    aid to PlatformApi.kgAlbumCover(aid)
}
