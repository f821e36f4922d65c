/*
 * Checks start-up behaviour under Robolectric: the home screen and its tab highlight, the theme
 * taken from the stored choice or the night qualifier, and the release-notes dialog on first
 * start. The tab check renders the window into a bitmap and compares pixels sampled beside two
 * tabs.
 */
package com.brasatia.music

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.brasatia.music.ui.Palette
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule(order = 0) val standin = StandinRule()

    @Test fun startsOnTheHomeScreen() {
        val a = launch().get()
        a.await("星海音乐")
        assertTrue(a.shows("搜索歌曲、歌手、专辑"))
        assertTrue(a.shows("发现"))
        // The chosen tab (发现) has the highlight block behind it, 我的歌单 the bar's own colour.
        val view = a.window.decorView
        // Drawing the decor view into an ARGB bitmap gives real pixels to compare.
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        // Takes the first node whose text includes the label, then samples its parent's window
        // bounds 4 px in from the left edge at mid-height, where a highlight block would show.
        fun beside(tab: String) = a.nodes().first { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == tab } }
            .parent!!.boundsInWindow.let { shot.getPixel(it.left.toInt() + 4, it.center.y.toInt()) }
        assertNotEquals(beside("我的歌单"), beside("发现"))
    }

    @Test fun themeFollowsTheStoredChoice() {
        // The first activity is fully torn down before the second launch reads the new stored
        // mode.
        launch { it.updateThemeMode("light") }.pause().stop().destroy()
        assertFalse(Palette.isDark)
        launch { it.updateThemeMode("dark") }
        assertTrue(Palette.isDark)
    }

    @Config(qualifiers = "night")
    @Test fun systemThemeFollowsNightMode() {
        launch { it.updateThemeMode("system") }
        assertTrue(Palette.isDark)
    }

    @Test fun firstStartShowsThisVersionsNotes() {
        val a = launch(notesSeen = false).get()
        a.await("本版本更新内容")
        a.tap("知道了")
        assertFalse(a.vm.updateDialog)
        // Dismissing closes the dialog in the view model and stores the seen notes code in Prefs.
        assertEquals(53, com.brasatia.music.data.Prefs(app).seenNotesCode())
    }
}
