/*
 * Converts search words, songs and download records to and from JSON array strings. Each encoder
 * writes one flat object per item under short keys, and its decoder must read the same keys.
 * Decoding wraps everything in runCatching, so a null, blank or malformed string returns an empty
 * list instead of throwing. Non-object entries and entries with a blank id are skipped, and
 * missing numbers default to 0.
 */
package com.brasatia.music.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * 历史记录的 JSON 编解码。
 * 解码容错：空串或损坏的 JSON 回落为空列表，缺 id 的条目跳过。
 */
object HistoryCodec {

    /**
     * Writes the list as a plain JSON array of strings, the format decodeWords reads.
     */
    fun encodeWords(list: List<String>): String {
        val a = JSONArray(); list.forEach { a.put(it) }; return a.toString()
    }

    /**
     * The return inside runCatching exits decodeWords directly, so null or blank input never
     * reaches the parser.
     */
    fun decodeWords(s: String?): List<String> = runCatching {
        if (s.isNullOrBlank()) return emptyList()
        // Blank entries are dropped, so ["a", "", "b"] decodes to [a, b].
        val a = JSONArray(s); (0 until a.length()).mapNotNull { a.optString(it).takeIf(String::isNotBlank) }
    }.getOrDefault(emptyList())

    fun encodeSongs(list: List<Song>): String {
        val a = JSONArray()
        list.forEach { s ->
            a.put(JSONObject().apply {
                // Keys here must stay in sync with decodeSongs and with the song keys in
                // encodeDownloads, or saved history will decode with empty fields.
                put("id", s.id); put("name", s.name); put("artist", s.artist)
                // The uri is kept, as in download records, so a local song still plays once decoded.
                put("album", s.album); put("cover", s.cover); put("dur", s.durationMs); put("src", s.source.key); put("uri", s.uri)
            })
        }
        return a.toString()
    }

    /**
     * A missing dur decodes as 0, and missing text fields come back as empty strings from
     * optString.
     */
    fun decodeSongs(s: String?): List<Song> = runCatching {
        if (s.isNullOrBlank()) return emptyList()
        val a = JSONArray(s)
        (0 until a.length()).mapNotNull { i ->
            a.optJSONObject(i)?.let { o ->
                val id = o.optString("id"); if (id.isBlank()) null
                else Song(id, o.optString("name"), o.optString("artist"), o.optString("album"),
                    o.optString("cover"), o.optLong("dur", 0L), MusicSource.of(o.optString("src")), o.optString("uri"))
            }
        }
    }.getOrDefault(emptyList())

    fun encodeDownloads(list: List<DownloadRecord>): String {
        val a = JSONArray()
        list.forEach { r ->
            a.put(JSONObject().apply {
                val s = r.song
                put("id", s.id); put("name", s.name); put("artist", s.artist); put("album", s.album)
                put("cover", s.cover); put("dur", s.durationMs); put("src", s.source.key); put("uri", s.uri)
                // The song is flattened into the same object as the record, under the same keys
                // encodeSongs uses, plus ql, path, time and ok.
                put("ql", r.qualityLabel); put("path", r.path); put("time", r.timeMs); put("ok", r.ok)
            })
        }
        return a.toString()
    }

    /**
     * A missing ok defaults to true, matching the DownloadRecord default, and a missing time
     * decodes as 0.
     */
    fun decodeDownloads(s: String?): List<DownloadRecord> = runCatching {
        if (s.isNullOrBlank()) return emptyList()
        val a = JSONArray(s)
        (0 until a.length()).mapNotNull { i ->
            a.optJSONObject(i)?.let { o ->
                val id = o.optString("id"); if (id.isBlank()) null
                else DownloadRecord(
                    song = Song(id, o.optString("name"), o.optString("artist"), o.optString("album"),
                        o.optString("cover"), o.optLong("dur", 0L), MusicSource.of(o.optString("src")), o.optString("uri")),
                    qualityLabel = o.optString("ql"), path = o.optString("path"),
                    timeMs = o.optLong("time", 0L), ok = o.optBoolean("ok", true))
            }
        }
    }.getOrDefault(emptyList())
}
