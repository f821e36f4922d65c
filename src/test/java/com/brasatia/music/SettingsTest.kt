/*
 * Checks the settings screen: each control stores its choice, rows open their screens, the update
 * prompt appears at start and on request, and the debug log fills and clears. The first test taps
 * every control once and then reads a fresh Prefs, so each choice must be stored at the moment of
 * the tap. StandinServer.latestVersionCode decides whether an update is offered.
 */
package com.brasatia.music

import com.brasatia.music.data.DebugLog
import com.brasatia.music.data.Prefs
import com.brasatia.music.data.QualityTier
import com.brasatia.music.standin.StandinServer
import com.brasatia.music.ui.Screen
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val standin = StandinRule()

    @Test fun eachChoiceShownIsStored() {
        val a = launch().get()
        a.vm.go(Screen.SETTINGS)
        a.await("自动播放下一首")
        // Each tap flips a switch from its default or picks one option; the assertions below are
        // the states after a single tap.
        a.tap("自动播放下一首")
        a.tap("取链失败自动换源")
        a.tap("蓝牙歌词")
        a.tap("写入罗马音")
        a.tap("写入封面")
        a.tap("深色")
        a.tap("两边都收")
        a.tap("2 GB")
        // Both quality rows show the same labels; first selects the play row, and the default last
        // match selects the download row.
        a.tap("沉浸声", first = true) // play quality
        a.tap("高品质") // the last row of that name: download quality
        a.tap("调试日志")
        a.tap("允许其它应用读写收藏")
        a.tap("清空播放缓存")
        assertEquals("已清空播放缓存", ShadowToast.getTextOfLatestToast())
        a.tap("通知设置")
        // nextStartedActivity removes one intent, so each check reads the activity started by the
        // tap just before it.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(app).nextStartedActivity.action)
        a.tap("官网")
        assertEquals("https://homepage.example/", shadowOf(app).nextStartedActivity.dataString)
        val p = Prefs(app)
        assertFalse(p.autoNext)
        assertFalse(p.autoFallback)
        assertTrue(p.bluetoothLyric)
        assertTrue(p.writeRoma)
        assertFalse(p.writeCover)
        assertEquals("dark", p.themeMode)
        assertEquals("both", p.defaultFavTarget)
        // The 2 GB choice is stored as 2048 MB.
        assertEquals(2048, p.mediaCacheMb())
        assertEquals(QualityTier.IMMERSIVE, p.quality)
        assertEquals(QualityTier.HIGH, p.downloadQuality)
        assertFalse(p.thirdPartyFavoriteEnabled)
        // The switch must set both the stored flag and DebugLog's runtime flag.
        assertTrue(p.debugLog && DebugLog.enabled)
    }

    @Test fun rowsOpenTheirScreens() {
        val a = launch().get()
        for ((row, screen) in listOf("隐私政策" to Screen.PRIVACY, "查看调试日志" to Screen.DEBUG_LOG,
                "下载记录" to Screen.DOWNLOAD_HISTORY, "登录星海账号" to Screen.LOGIN)) {
            a.vm.go(Screen.SETTINGS)
            // Settling lets the previous screen's navigation finish before the row is searched
            // for.
            settle(2000)
            a.await(row)
            a.tap(row)
            // The row text is the assertion message, so a failure names the row.
            assertEquals(row, screen, a.vm.screen)
        }
    }

    @Test fun aNewerVersionIsOfferedAtStartAndOnRequest() {
        // 54 is above 53, the version whose notes launch marks as seen, so a newer version is
        // reported.
        StandinServer.latestVersionCode = 54
        val a = launch().get()
        a.await("发现新版本 v1.0.1")
        assertTrue(a.shows("新增歌词翻译与罗马音显示"))
        // Dismissing the prompt must not stop a manual check from showing it again.
        a.tap("稍后")
        a.vm.go(Screen.SETTINGS)
        a.await("检查更新")
        a.tap("检查更新")
        a.await("发现新版本 v1.0.1")
        a.tap("下载更新")
        assertEquals("https://homepage.example/app.apk", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test fun debugLogShowsLinesWhileOnAndClears() {
        val a = launch { it.updateAutoNext(false) }.get()
        a.vm.go(Screen.SETTINGS)
        a.await("调试日志")
        a.tap("调试日志")
        // back leaves settings for the home list, where the song is tapped.
        a.vm.back()
        a.await("晴天")
        a.tap("晴天") // playing logs its steps
        until(what = "log lines") { DebugLog.lines().isNotEmpty() }
        a.vm.go(Screen.SETTINGS)
        a.await("查看调试日志")
        a.tap("查看调试日志")
        // Matched as a substring because each log line carries more than its tag.
        a.await("I/PLAY", substring = true)
        a.tap("清空全部日志")
        a.await("打开开关后操作几下，日志会出现在这里")
    }
}
