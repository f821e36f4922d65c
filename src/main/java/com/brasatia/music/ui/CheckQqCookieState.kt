/*
 * Checks a QQ cookie and maps the verdict to a warning field, an optional toast and a log line;
 * only EXPIRED warns the user, and UNKNOWN leaves any earlier warning in place.
 */
package com.brasatia.music.ui

import com.brasatia.music.data.DebugLog
import com.brasatia.music.data.PlatformApi

/** 校验 QQ CK；只有明确命中“失效”才提醒用户 */
private suspend fun MusicViewModel.checkQqCookieState(cookie: String, silent: Boolean) {
    when (PlatformApi.qqValidateCookie(cookie)) {
        PlatformApi.QqCkState.EXPIRED -> {
            qqCkWarning = "QQ 登录凭证已过期，收藏和歌单会失败 —— 请重新导入最新 CK 或重新登录"
            // The silent flag suppresses just the toast; the warning field is still set.
            if (!silent) toast = "QQ 登录凭证已过期，收藏和歌单会失败 —— 请重新导入最新 CK 或重新登录"
            DebugLog.w("QQCK", "检测到 QQ CK 失效，已提醒用户")
        }
        PlatformApi.QqCkState.VALID -> {
            qqCkWarning = null
            DebugLog.i("QQCK", "QQ CK 校验通过")
        }
        // 校验请求失败：只记日志，不打扰用户
        PlatformApi.QqCkState.UNKNOWN -> DebugLog.w("QQCK", "校验请求失败，状态未知（不打扰用户）")
    }
}
