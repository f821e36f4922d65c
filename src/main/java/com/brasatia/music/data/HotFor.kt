/*
 * Fetches hot.php for the source and turns the JSON into HotData: non-blank words, songs with
 * non-blank ids and covers passed through Api.httpsCover, and a title that falls back to the short
 * name plus 热搜.
 */
package com.brasatia.music.data

import org.json.JSONObject

/** 该平台的热歌榜 + 热搜词（hot.php）。 */
suspend fun hotFor(source: MusicSource): HotData {
    val json = JSONObject(Api.get("${Api.BASE}/hot.php?platform=${source.key}&req=hot&c=xhapp&v=1.0.0"))
    // Any code other than 200, including a missing code read as 0, throws with the server message.
    if (json.optInt("code") != 200) error(json.optString("msg", "热搜加载失败"))
    val data = json.optJSONObject("data") ?: JSONObject()
    val words = mutableListOf<String>()
    val wa = data.optJSONArray("words")
    if (wa != null) for (i in 0 until wa.length()) wa.optString(i).takeIf { it.isNotBlank() }?.let { words += it }
    val songs = mutableListOf<Song>()
    val sa = data.optJSONArray("songs")
    if (sa != null) for (i in 0 until sa.length()) {
        val o = sa.optJSONObject(i) ?: continue
        val id = o.optString("id"); if (id.isBlank()) continue
        songs += Song(id, o.optString("name"), o.optString("artist"), o.optString("album"),
            Api.httpsCover(o.optString("cover")), o.optLong("duration", 0L), source)
    }
    return HotData(data.optString("title").ifBlank { "${source.short}热搜" }, words, songs)
}
