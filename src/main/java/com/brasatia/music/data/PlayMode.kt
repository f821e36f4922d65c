/*
 * Defines the playback modes and their stored keys.
 */
package com.brasatia.music.data

enum class PlayMode(val key: String, val label: String) {
    ORDER("order", "顺序播放"),
    SINGLE("single", "单曲循环"),
    SHUFFLE("shuffle", "随机播放");

    /**
     * Wraps around, so SHUFFLE.next() gives ORDER.
     */
    fun next(): PlayMode = entries[(ordinal + 1) % entries.size]

    companion object {
        fun of(s: String?): PlayMode = entries.firstOrNull { it.key == s } ?: ORDER
    }
}
