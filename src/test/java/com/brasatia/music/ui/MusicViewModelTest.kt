package com.brasatia.music.ui

import androidx.lifecycle.viewModelScope
import com.brasatia.music.StandinRule
import com.brasatia.music.data.MusicSource
import com.brasatia.music.data.PlayMode
import com.brasatia.music.data.QualityTier
import com.brasatia.music.data.Song
import com.brasatia.music.data.StreamInfo
import com.brasatia.music.launch
import com.brasatia.music.settle
import com.brasatia.music.standin.StandinServer
import com.brasatia.music.until
import com.brasatia.music.vm
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MusicViewModelTest {
    @get:Rule val standin = StandinRule()

    private fun wy(id: String, name: String, artist: String) = Song(id, name, artist, "", "", 0, MusicSource.WY)
    private val qing = wy("1901001", "晴天", "周杰伦")
    private val morning = wy("1901002", "Morning Light", "Aurora Lane")
    private val sea = wy("1901004", "海边的风", "林小舟")

    private fun resolve(vm: MusicViewModel, song: Song): Result<Pair<Song, StreamInfo>> {
        var r: Result<Pair<Song, StreamInfo>>? = null
        vm.viewModelScope.launch { r = runCatching { vm.resolveWithFallback(song, QualityTier.LOSSLESS) { true } } }
        until(what = "resolve") { r != null }
        return r!!
    }

    @Test fun resolveFallsBackToTheSameSongOnAnotherSource() {
        val vm = launch().get().vm
        assertEquals(MusicSource.WY, resolve(vm, qing).getOrThrow().first.source)
        StandinServer.brokenStreams += "wy:1901001"
        val (actual, info) = resolve(vm, qing).getOrThrow()
        assertEquals(MusicSource.QS, actual.source)
        assertEquals("晴天", actual.name)
        assertEquals("flac", info.quality)
        vm.prefs.updateAutoFallback(false)
        assertEquals("暂无播放链接", resolve(vm, qing).exceptionOrNull()?.message)
    }

    @Test fun nextAndPreviousFollowTheQueueAndThePlayMode() {
        val vm = launch().get().vm
        vm.playSong(qing, listOf(qing, morning, sea))
        vm.playNext(); assertEquals(morning, vm.current)
        vm.playPrev(); vm.playPrev(); assertEquals(sea, vm.current)
        vm.playNext(); assertEquals(qing, vm.current)
        while (vm.playMode != PlayMode.SHUFFLE) vm.cyclePlayMode()
        repeat(5) { val before = vm.current; vm.playNext(); assertNotEquals(before, vm.current) }
        settle()
    }

    @Test fun insertNextAndRemoveFromQueue() {
        val vm = launch().get().vm
        vm.playSong(qing, listOf(qing, morning))
        vm.insertNext(sea)
        assertEquals(listOf(qing, sea, morning), vm.queue)
        vm.removeFromQueue(sea)
        assertEquals(listOf(qing, morning), vm.queue)
        vm.playNext(); assertEquals(morning, vm.current)
        settle()
    }

    @Test fun backReturnsWhereEachScreenCameFrom() {
        val vm = launch().get().vm
        vm.go(Screen.SEARCH); vm.go(Screen.PLAYER); vm.back()
        assertEquals(Screen.SEARCH, vm.screen)
        for ((from, to) in listOf(Screen.PROFILE to Screen.SETTINGS, Screen.DEBUG_LOG to Screen.SETTINGS,
                Screen.LOCAL_BLOCK to Screen.LOCAL_MUSIC, Screen.FAVORITES to Screen.HOME)) {
            vm.go(from); vm.back(); assertEquals(from.name, to, vm.screen)
        }
    }

    @Test fun lastPlaybackIsRestoredOnTheNextStart() {
        val first = launch { it.updateAutoNext(false) } // a short song would end and move on before the stop
        first.get().vm.playSong(morning, listOf(qing, morning))
        settle()
        first.pause().stop().destroy()
        val vm = launch().get().vm
        assertEquals(morning, vm.current)
        assertEquals(listOf(qing, morning), vm.queue)
    }
}
