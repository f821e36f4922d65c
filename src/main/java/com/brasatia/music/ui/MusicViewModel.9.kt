package com.brasatia.music.ui

import F.s_2
import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brasatia.music.data.AccountApi
import com.brasatia.music.data.Api
import com.brasatia.music.data.MusicSource
import com.brasatia.music.data.PlatformApi
import com.brasatia.music.data.Prefs
import com.brasatia.music.data.Song
import com.brasatia.music.playback.NowPlaying
import com.brasatia.music.playback.PlaybackService
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import s1.o_2

class MusicViewModel(application: Application) : AndroidViewModel(application) {
    val prefs = Prefs(application)
    private val player: o_2

    private var suggestJob: Job? = null

    private var kgQrJob: Job? = null

    /**
     * Cancels any earlier login so only one poller writes kgQr and kgQrStatus. A status of -1
     * means the code could not be created or the token was blank. A status of 0 means the poll
     * reported 0 or 180 s passed.
     */
    fun startKgQrLogin() {
        kgQrJob?.cancel()
        kgQr = null
        kgQrStatus = 1
        kgQrJob = viewModelScope.launch {
            kgQrBusy = true
            val mid = prefs.kgMid()
            val dfid = prefs.kgDfid()
            val qr = runCatching { PlatformApi.kgQrCreate(mid, dfid) }.getOrNull()
            kgQrBusy = false
            if (qr == null) {
                kgQrStatus = -1
                return@launch
            }
            kgQr = qr
            kgQrStatus = 1
            val deadline = System.currentTimeMillis() + 180_000
            while (isActive && System.currentTimeMillis() < deadline) {
                delay(2_000)
                // A failed poll is skipped rather than ending the login, so one poll every 2 s
                // gives at most about 90 polls.
                val poll = runCatching { PlatformApi.kgQrPoll(qr.key, mid, dfid) }.getOrNull() ?: continue
                kgQrStatus = poll.status
                if (poll.status == 4) {
                    val token = poll.token
                    if (token.isBlank()) { kgQrStatus = -1; return@launch }
                    val cookie = PlatformApi.kgCookieFromQr(poll.userid, token, mid, dfid, poll.nickname, poll.avatar)
                    finishPlatformLogin(MusicSource.KG, cookie)
                    return@launch
                }
                if (poll.status == 0) return@launch
            }
            kgQrStatus = 0
        }
    }

    fun suggest() {
        val keyword = query.trim()
        if (keyword.isEmpty()) {
            suggestJob?.cancel()
            suggestions = emptyList()
            showSuggest = false
            return
        }
        showSuggest = true
        suggesting = true
        suggestJob?.cancel()
        suggestJob = viewModelScope.launch {
            // This is a 280 ms debounce: each keystroke cancels the pending request, so only the
            // last pause triggers a lookup.
            delay(280)
            try {
                suggestions = Api.suggest(prefs.getSearchSource(), keyword)
            } catch (_: Exception) {
                suggestions = emptyList()
            } finally {
                suggesting = false
            }
        }
    }

    fun removeFromQueue(song: Song) {
        // A song is identified by id and source together.
        val list = queue.filterNot { it.id == song.id && it.source == song.source }
        queue = list
        // Keeps the current song as the only entry so the queue is not left empty while that song
        // is current.
        if (queue.isEmpty() && current?.id == song.id) {
            queue = listOfNotNull(current)
        }
        current?.let { prefs.saveLastPlayback(it, queue, position) }
        if (NowPlaying.active) {
            NowPlaying.queue = queue
            PlaybackService.push(getApplication())
        }
    }

    suspend fun sendEmailCode(email: String, captcha: String) =
        AccountApi.sendEmailCode(email.trim(), "register", captcha.trim())

    suspend fun requestEmailChange(newEmail: String): Pair<Boolean, String> {
        val token = prefs.getToken()
        // Returns before profileBusy is set, so a missing login never toggles the busy flag.
        if (token.isBlank()) return false to "请先登录"
        profileBusy = true
        return try {
            true to AccountApi.requestEmailChange(token, newEmail)
        } catch (e: Exception) {
            false to (e.message ?: "发送失败")
        } finally {
            profileBusy = false
        }
    }

    fun seekTo(positionMs: Long) {
        // seek within the current media item
        (player as s_2).i(5, positionMs)
        // elapsedRealtime is monotonic, so the stamp stays valid if the wall clock changes.
        position = positionMs
        positionStamp = SystemClock.elapsedRealtime()
    }
}
