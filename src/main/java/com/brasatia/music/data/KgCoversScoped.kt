package com.brasatia.music.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore

/** 挂在 scope 上并发拉取缺封面的专辑封面，过滤掉空封面后转成 aid → 封面 map */
suspend fun CoroutineScope.kgCoversScoped(
    need: List<String>, sem: Semaphore,
): Map<String, String> = need.map { aid -> async { kgCoverFor(sem, aid) } }.awaitAll()
    .filter { it.second.isNotBlank() }
    .toMap()
