package com.brasatia.music

import android.content.Intent
import android.net.Uri
import com.brasatia.music.ui.Screen
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EntryPointsTest {
    @get:Rule val standin = StandinRule()

    private fun view(uri: String) = Intent(Intent.ACTION_VIEW, Uri.parse(uri), app, MainActivity::class.java)

    @Test fun playLinkPlaysThatSong() {
        val vm = launch(view("brasatia://play?platform=163&id=1901002&quality=high")) { it.updateAutoNext(false) }.get().vm
        assertEquals(Screen.PLAYER, vm.screen)
        assertEquals("1901002", vm.current?.id)
        until(what = "playback") { vm.player.isPlaying || vm.player.currentPosition > 0 }
        assertEquals("高品质", vm.playingQuality)
    }

    @Test fun audioFileFromAnotherAppPlays() {
        val file = java.io.File(app.cacheDir, "morning.wav")
        kotlinx.coroutines.runBlocking { com.brasatia.music.data.Downloader.fetch("https://api.brasatia.example/media/wy/1901002.wav", file) { } }
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "audio/wav").setClass(app, MainActivity::class.java)
        val vm = launch(intent) { it.updateAutoNext(false) }.get().vm
        assertEquals(Screen.PLAYER, vm.screen)
        assertEquals(com.brasatia.music.data.MusicSource.LOCAL, vm.current?.source)
        assertEquals("morning", vm.current?.name)
        until(what = "playback") { vm.player.isPlaying || vm.player.currentPosition > 0 }
    }

    @Test fun playLinkWithoutIdOrWithAnUnknownPlatformSaysSo() {
        launch(view("brasatia://play?platform=wy"))
        assertEquals("外部调用缺少参数：platform / id", ShadowToast.getTextOfLatestToast())
        launch(view("brasatia://play?platform=spotify&id=1"))
        assertEquals("不认识的平台：spotify", ShadowToast.getTextOfLatestToast())
    }
}
