/*
 * Imports a cookie: fetches the WY, KG, QS or QQ profile, saves a PlatformSession, swaps it into
 * memory, resets playlist state and reports the result with a toast.
 */
package com.brasatia.music.ui

import com.brasatia.music.data.MusicSource
import com.brasatia.music.data.PlatformApi
import com.brasatia.music.data.PlatformSession
import com.brasatia.music.data.PlatformStore

/**
 * 导入 CK：读取平台资料并保存会话，拿不到昵称就从 cookie 中取，避免显示空白。
 */
internal suspend fun MusicViewModel.applyImportedCookie(
    src: MusicSource,
    cookie: String
) {
    // These default to empty strings, so a missing profile or null parts still build a session.
    var uid = ""
    var nick = ""
    var cover = ""
    val info = when (src) {
        MusicSource.WY -> PlatformApi.wyProfile(cookie)
        MusicSource.KG -> PlatformApi.kgProfile(cookie)
        MusicSource.QS -> PlatformApi.qsProfile(cookie)
        MusicSource.QQ -> PlatformApi.qqProfile(cookie)
        else -> null
    }
    if (info != null) {
        uid = info.first ?: ""
        nick = info.second ?: ""
        cover = info.third ?: ""
    }
    if (nick.isBlank()) nick = nicknameFromCookie(src, cookie)
    val session = PlatformSession(src, cookie, uid, nick, cover)
    PlatformStore.save(getApplication(), session)
    // Map plus replaces any earlier session for the same source.
    platformSessions = platformSessions + (src to session)
    syncQqCookie()
    platformPlaylists = emptyList()
    platformLibError = null
    preloadFavoriteStates()
    toast = "已导入" + src.short + " CK" +
        (if (session.nickname.isNotBlank()) "：" + session.nickname else "")
    // Only QQ cookies are validated after import.
    if (src == MusicSource.QQ) checkQqCookie()
}
