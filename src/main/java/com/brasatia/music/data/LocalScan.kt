/*
 * Pairs the songs kept by a local scan with the ones it filtered out.
 */
package com.brasatia.music.data

data class LocalScan(val songs: List<Song>, val blocked: List<BlockedLocalSong>)
