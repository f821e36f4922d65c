/*
 * Holds one source's login session, and logged-in status depends only on whether the cookie is
 * blank.
 */
package com.brasatia.music.data

/** 某音源的登录会话 */
data class PlatformSession(
    val source: MusicSource,
    val cookie: String,
    val uid: String = "",
    val nickname: String = "",
    val avatar: String = "",
) {
    val loggedIn get() = cookie.isNotBlank()
    val displayName get() = nickname.ifBlank { "已登录" }
}
