/*
 * Loads the user's own playlists for one platform into platformPlaylists and writes a readable
 * reason into platformLibError when nothing can be shown. Each write of a result or error first
 * checks that platformLibSource still equals source, so a slow load for a platform the user has
 * already left cannot overwrite the current one. platformLibLoading is cleared in the outer
 * finally on every path, including the early return and any exception.
 */
package com.brasatia.music.ui

import com.brasatia.music.data.MusicSource
import com.brasatia.music.data.PlatformApi
import com.brasatia.music.data.PlatformSession

/**
 * 加载平台音乐库里的歌单，按源走各自接口。要点：
 * - WY 用 cookie + UID 拉用户歌单；KG 把设置里导入的歌单和平台返回的合并，按 id 去重；
 *   QQ 用 cookie 拉用户歌单；QS/KW 没公开接口 → 空。
 * - 失败原因写进 platformLibError，用户能看到为什么空。
 */
internal suspend fun MusicViewModel.fetchPlatformLibrary(
    source: MusicSource,
    session: PlatformSession,
) {
    try {
        // own stays empty for QS, KW and any other source without a branch, and for QQ when the
        // call returns null.
        var own: List<PlatformApi.UserPlaylist> = emptyList()
        try {
            when (source) {
                MusicSource.WY -> {
                    own = PlatformApi.wyUserPlaylists(session.cookie, session.uid)
                }
                MusicSource.KG -> {
                    // 调用前把 cookie 拆出来（kgCreds），错误提示才能说出是不是缺 token
                    val creds = PlatformApi.kgCreds(session.cookie)
                    val liked = PlatformApi.kgUserPlaylists(session.cookie)
                    // Null means the request gave nothing usable. An empty list is not treated as
                    // an error here.
                    if (liked == null && platformLibSource == source) {
                        platformLibError = when {
                            !creds.complete -> "酷狗登录态不完整（缺 token）：重新网页登录一次，或在设置里手动粘贴完整 Cookie"
                            else -> "酷狗没返回歌单：Cookie 可能已过期，重新登录一次就好；也可以把歌单分享链接粘进来导入，一样能听。"
                        }
                    }
                    // 设置里导入的 + 平台返回的，按 id 去重
                    own = (prefs.kgImported + (liked ?: emptyList())).distinctBy { it.id }
                }
                MusicSource.QQ -> {
                    val list = PlatformApi.qqUserPlaylists(session.cookie)
                    if (list == null && platformLibSource == source) {
                        platformLibError = "QQ 登录态不完整（缺 uin 或 qm_keyst）：重新网页登录一次，或在设置里手动粘贴完整 Cookie"
                    }
                    // On null, own keeps its empty default, so a previous list is replaced by an
                    // empty one.
                    if (list != null) own = list
                }
                else -> Unit
            }
            // This is checked after the network calls because the user may switch source while
            // they run. The return still passes through the finally block.
            if (platformLibSource != source) return
            platformPlaylists = own
            // qs / kw 网页没有公开歌单接口，playlist 标签里不会有内容；给个空态提示用户实际情况
            if (own.isEmpty() && platformLibError == null &&
                (source == MusicSource.QS || source == MusicSource.KW)
            ) {
                // This hint is written only when no error message is set, so it never hides a real
                // failure.
                platformLibError = "${source.short}网页版没有公开的歌单接口，只能搜索 / 播放"
            }
        } catch (e: Exception) {
            // Catches exceptions from any branch's call. When the exception has no message, a
            // generic text is used.
            if (platformLibSource == source) platformLibError = e.message ?: "加载失败"
        }
    } finally {
        platformLibLoading = false
    }
}
