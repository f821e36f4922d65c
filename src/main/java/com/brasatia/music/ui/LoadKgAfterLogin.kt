/*
 * Probes a newly saved KG cookie by reading its playlists once; the result is logged, and only a
 * failure shows a toast.
 */
package com.brasatia.music.ui

import com.brasatia.music.data.DebugLog
import com.brasatia.music.data.PlatformApi

/** 保存登录后读取一次酷狗歌单，验证本轮 CK 是否真的可用 */
internal suspend fun MusicViewModel.loadKgAfterLogin(
    ck: String
) {
    val probeOk = runCatching { PlatformApi.kgUserPlaylists(ck) }.getOrNull() != null
    DebugLog.i("KGCK", "保存后歌单读取 " + if (probeOk) "成功" else "失败")
    if (!probeOk) {
        toast = "酷狗登录已保存，但歌单没读出来；详情已写进「设置 → 调试日志」的 KGCK"
    }
}
