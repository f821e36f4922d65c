package com.brasatia.music.ui

import androidx.compose.runtime.mutableStateMapOf
import androidx.lifecycle.a_2
import com.brasatia.music.data.AccountApi
import com.brasatia.music.data.Prefs
import com.brasatia.music.data.Song
import kotlinx.coroutines.Job

class MusicViewModel(private val prefs: Prefs, private val cacheLimitMb: Int) : a_2() {
    private val favoriteKeys = mutableStateMapOf<String, Boolean>()
    private val platformFavoriteKeys = mutableStateMapOf<String, Boolean>()
    private var kgQrJob: Job? = null

    /** 取消进行中的扫码登录任务。 */
    fun cancelKgQrLogin() { kgQrJob?.cancel(); kgQrJob = null; setKgQr(null) }

    // ── 个人资料 / 安全 ─────────────────────────────────
    suspend fun changePassword(oldPassword: String, newPassword: String): Pair<Boolean, String> {
        val token = prefs.getToken()
        if (token.isBlank()) return false to "请先登录"
        // Reset in finally, so a failed call never leaves it set.
        profileBusy = true
        return try { true to AccountApi.changePassword(token, oldPassword, newPassword) }
        catch (ex: Exception) { false to (ex.message ?: "修改失败") }
        finally { profileBusy = false }
    }
    suspend fun confirmEmailChange(newEmail: String, code: String): Pair<Boolean, String> {
        val token = prefs.getToken()
        if (token.isBlank()) return false to "请先登录"
        profileBusy = true
        return try { true to AccountApi.confirmEmailChange(token, newEmail, code).also {
            // Local and stored user change only after the server call succeeds; a null user stays
            // null.
            user = user?.copy(email = newEmail); prefs.updateUser(user)
        } }
        catch (ex: Exception) { false to (ex.message ?: "修改失败") }
        finally { profileBusy = false }
    }
    suspend fun clearAvatar(): Pair<Boolean, String> {
        val token = prefs.getToken()
        if (token.isBlank()) return false to "请先登录"
        profileBusy = true
        return try { true to AccountApi.clearAvatar(token).also {
            user = user?.copy(avatar = ""); prefs.updateUser(user)
        } }
        catch (ex: Exception) { false to (ex.message ?: "清除失败") }
        finally { profileBusy = false }
    }

    // ── 媒体缓存 / 收藏 ─────────────────────
    fun clearMediaCache(): Long {
        // Read before clearing, so the caller gets the size that was freed.
        val s = prefs.cacheSize()
        runCatching {
            // Cached media is evicted only when a positive limit is set.
            if (cacheLimitMb > 0) {
                // Snapshot the keys before removing so the map is not changed while iterating;
                // each removal has its own runCatching so one failure does not stop the rest.
                for (key in mediaCache.keys.toList()) runCatching { mediaCache.removeResource(key) }
            }
        }
        prefs.clearCache()
        return s
    }

    fun favDetail(song: Song?): Pair<Boolean, Boolean> {
        song ?: return false to false
        val k = favKey(song)
        return (favoriteKeys[k] == true) to (platformFavoriteKeys[k] == true)
    }

    fun favLevel(song: Song?): FavLevel {
        val (mine, platform) = favDetail(song)
        // Exactly one of the two flags gives SINGLE.
        return if (mine && platform) FavLevel.BOTH
        else if (!mine && !platform) FavLevel.NONE else FavLevel.SINGLE
    }
}
