/*
 * Fetches favorites for the token, replaces the list, rebuilds the key map and syncs the session;
 * any error becomes a toast.
 */
package com.brasatia.music.ui

import com.brasatia.music.data.AccountApi

/** 加载收藏，重建收藏键并同步到会话。 */
internal suspend fun loadFavorites(token: String, viewModel: MusicViewModel) {
    try {
        val list = AccountApi.favorites(token)
        viewModel.favorites = list
        // Cleared first so keys of favorites no longer returned don't stay behind.
        viewModel.favoriteKeys.clear()
        list.forEach { viewModel.favoriteKeys[viewModel.favKey(it)] = true }
        viewModel.syncFavoriteToSession()
    } catch (e: Exception) {
        viewModel.toast = e.message ?: "收藏加载失败"
    } finally {
        viewModel.favLoading = false
    }
}
