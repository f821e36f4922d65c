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

    @Test fun playLinkWithoutIdOrWithAnUnknownPlatformSaysSo() {
        launch(view("brasatia://play?platform=wy"))
        assertEquals("外部调用缺少参数：platform / id", ShadowToast.getTextOfLatestToast())
        launch(view("brasatia://play?platform=spotify&id=1"))
        assertEquals("不认识的平台：spotify", ShadowToast.getTextOfLatestToast())
    }
}
