/*
 * Register outcome: a session token and user, or a userId still awaiting verification.
 */
package com.brasatia.music.data

/** 注册结果：直接登录，或需先完成邮箱验证。 */
sealed class AuthResult {
    data class LoggedIn(val token: String, val user: XhUser) : AuthResult()
    data class NeedVerify(val userId: Int, val message: String) : AuthResult()
}
