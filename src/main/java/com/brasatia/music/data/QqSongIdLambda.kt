package com.brasatia.music.data

import org.json.JSONArray

/** 取 arr 第 i 项的数值 id，缺失时为 0。 */
class QqSongIdLambda(private val arr: JSONArray) : (Int) -> Long {
    /**
     * Non-object entries, out-of-range indexes and missing ids all map to 0.
     */
    override fun invoke(it: Int): Long =
        arr.optJSONObject(it)?.optLong("id", 0L) ?: 0L
}
