package com.brasatia.music.data

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore

/** 为缺封面的酷狗歌批量取专辑封面，最多 8 路并发。 */
suspend fun kgFillCovers(need: List<String>): Map<String, String> = coroutineScope { kgCoversScoped(need, Semaphore(8)) }
