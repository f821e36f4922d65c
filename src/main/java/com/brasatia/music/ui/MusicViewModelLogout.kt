/*
 * Clears the signed-in state held by the view model and shows a toast. If AccountApi.logout
 * throws, nothing local is cleared.
 */
package com.brasatia.music.ui

import com.brasatia.music.data.AccountApi

/** 退出登录：有 token 就通知后端，再清本地会话和收藏。 */
internal suspend fun MusicViewModel.logout(token: String) {
    if (token.isNotBlank()) AccountApi.logout(token)
    prefs.clearSession()
    user = null
    favorites = emptyList()
    // Cleared alongside favorites so the two stay in step.
    favoriteKeys.clear()
    toast = "已退出登录"
    // 当前停在进登录后才有意义的页，退回首页
    if (screen == Screen.FAVORITES || screen == Screen.PROFILE) screen = Screen.HOME
}
