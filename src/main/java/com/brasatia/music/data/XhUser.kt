/*
 * A user record whose display name and avatar letter come from the nickname, or else from the
 * username.
 */
package com.brasatia.music.data

/**
 * 登录用户。
 * display：有昵称优先昵称，否则用户名；initial：头像首字（无图时显示）。
 */
data class XhUser(
    val id: Int,
    val username: String,
    val nickname: String,
    val email: String = "",
    val avatar: String = ""
) {
    val display: String get() = nickname.ifBlank { username }
    /**
     * Only the username fallback is uppercased.
     */
    val initial: String get() = nickname.take(1).ifBlank { username.take(1).uppercase() }
}
