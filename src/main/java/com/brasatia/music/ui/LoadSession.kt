/*
 * Resolves the user from the token; a null user clears the stored session and favorites, otherwise
 * the user is saved and favorites are refreshed.
 */
package com.brasatia.music.ui

import com.brasatia.music.data.AccountApi

internal suspend fun loadSession(token: String, viewModel: MusicViewModel) {
    val user = AccountApi.me(token)
    if (user == null) {
        viewModel.prefs.clearSession()
        viewModel.user = null
        viewModel.favorites = emptyList()
        viewModel.favoriteKeys.clear()
    } else {
        viewModel.user = user
        viewModel.prefs.updateUser(user)
        viewModel.refreshFavorites()
    }
}
