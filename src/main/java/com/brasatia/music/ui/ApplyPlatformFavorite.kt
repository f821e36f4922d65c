/*
 * Writes a like or unlike (!had) for a song to the platform it came from, with QQ first resolving
 * which favorites directory to write into. Sources other than WY, KG and QQ leave ok false and so
 * take the failure path. On failure the platform favorite key goes back to had, the session is
 * synced, and the toast names the expired login or the failing source; QQ expiry is also kept as
 * qqCkWarning.
 */
package com.brasatia.music.ui

import com.brasatia.music.data.DebugLog
import com.brasatia.music.data.MusicSource
import com.brasatia.music.data.PlatformApi
import com.brasatia.music.data.PlatformSession
import com.brasatia.music.data.Song

class ApplyPlatformFavorite(
    private val song: Song,
    private val session: PlatformSession,
    private val had: Boolean,
    private val model: MusicViewModel,
    private val key: String,
) {
    suspend fun run() {
        var ok = false
        var qqExpired = false
        var kgExpired = false
        // -1 stays only when no KG call ran; it appears just in the KG failure toast.
        var kgCode = -1
        when (song.source) {
            MusicSource.WY -> ok = PlatformApi.wySetLike(session.cookie, song.id, !had)
            MusicSource.KG -> {
                val r = PlatformApi.kgSetLike(session.cookie, song, !had)
                ok = r.ok; kgExpired = r.expired; kgCode = r.code
            }
            MusicSource.QQ -> {
                // 先按 qqFavDirId 在已知歌单里找；找不到或缺 tid 时重新拉一次歌单列表，
                // 仍找不到就按 dirId=201 再找一次。
                var dir = model.qqFavDirs.firstOrNull { it.dirId == model.qqFavDirId }
                // A tid of 0 is treated like a missing dir and forces a refetch.
                if (dir == null || dir.tid == 0L) {
                    // A failed or empty refetch leaves qqFavDirs and the current dir untouched.
                    val fresh = try { PlatformApi.qqFavDirs(session.cookie) } catch (_: Throwable) { null }
                    if (!fresh.isNullOrEmpty()) { model.qqFavDirs = fresh
                        dir = fresh.firstOrNull { it.dirId == model.qqFavDirId }
                            ?: fresh.firstOrNull { it.dirId == 201L }
                    }
                }
                // 拿不到任何歌单时兜底默认「我喜欢」dirid=201。
                val target = dir ?: PlatformApi.QqDir(201, 0L, "我喜欢", 0)
                DebugLog.i("QQFAV", "写收藏 like=${!had} id=${song.id} dirId=${target.dirId} tid=${target.tid} name=${target.name}")
                val r = PlatformApi.qqSetLike(session.cookie, song, target, !had)
                ok = r.ok; qqExpired = r.expired
            }
            else -> {}
        }
        if (!ok) {
            model.platformFavoriteKeys[key] = had   // 乐观回滚
            model.syncFavoriteToSession()
            // The expiry checks come first, so a KG result with expired set shows the relogin
            // message rather than the error code.
            model.toast = when {
                qqExpired -> "QQ 登录凭证已过期，请重新导入最新 CK 或重新登录（设置 → 平台登录）"
                kgExpired -> "酷狗登录态已失效，请重新登录（设置 → 平台登录）"
                song.source == MusicSource.KG -> "酷狗收藏失败（错误码 $kgCode），把 KGFAV 日志发我排查"
                song.source == MusicSource.QQ -> "收藏失败：QQ 没接受这次写入，可在日志里看 QQFAV"
                else -> "平台收藏失败（接口可能变动）"
            }
            // QQ 凭证过期时保存提醒，并另记一条 QQCK 日志。
            if (qqExpired) {
                model.qqCkWarning = model.toast
                DebugLog.w("QQCK", "写收藏返回 1000：判定 CK 失效并提醒用户")
            }
        } else {
            model.toast = if (had) "已取消${song.source.short}收藏" else "已收藏到${song.source.short}"
        }
    }
}
