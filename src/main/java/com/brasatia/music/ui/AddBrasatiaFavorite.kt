/*
 * Performs the account-side favorite write for a song: had is the state before the toggle, so true
 * removes and false adds.
 */
package com.brasatia.music.ui

import com.brasatia.music.data.AccountApi
import com.brasatia.music.data.Song

class AddBrasatiaFavorite(
    private val had: Boolean,
    private val token: String,
    private val song: Song,
    private val model: MusicViewModel,
    private val key: String,
) {
    suspend fun run() {
        val ok = if (had) AccountApi.removeFavorite(token, song) else AccountApi.addFavorite(token, song)
        if (!ok) {
            // On failure, favoriteKeys[key] goes back to had before syncing.
            model.favoriteKeys[key] = had
            model.syncFavoriteToSession()
            model.toast = if (had) "取消收藏失败" else "收藏失败"
        } else {
            model.toast = if (had) "已取消收藏" else "已收藏"
        }
    }
}
