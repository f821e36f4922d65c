package com.brasatia.music

import android.webkit.CookieManager
import com.brasatia.music.data.MusicSource
import com.brasatia.music.standin.StandinServer
import com.brasatia.music.ui.Screen
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PlatformTest {
    @get:Rule val standin = StandinRule()

    /** Plays the login site's part (the WebView loads nothing here): the cookies it sets for [url], one by one as a browser stores them. */
    private fun siteSetsCookies(url: String, cookie: String) =
        cookie.split(";").forEach { CookieManager.getInstance().setCookie(url, it.trim()) }

    @Test fun webLoginsAndAPastedCookieLogThePlatformsIn() {
        val first = launch()
        val a = first.get()
        a.vm.go(Screen.SETTINGS)
        a.await("网易云音乐")
        a.tap("网易云音乐") // the row: not logged in, so it opens the login page
        a.await("登录网易云")
        siteSetsCookies("https://music.163.com/", StandinServer.webCookie("wy"))
        a.tap("我已登录，完成")
        a.await("网易测试用户") // back on SETTINGS, the row names the account
        until(what = "the login page to leave") { !a.shows("登录网易云") }
        a.tap("登录") // the last one: the QQ row's
        a.await("登录QQ")
        siteSetsCookies("https://y.qq.com/", StandinServer.webCookie("qq"))
        a.tap("我已登录，完成")
        a.await("QQ测试用户")
        until(what = "the login page to leave") { !a.shows("登录网易云") && !a.shows("登录QQ") }
        a.tap("手动导入 CK")
        a.await("粘贴 Cookie")
        a.tap("酷狗")
        a.type("粘贴 Cookie", "KugooID=20001")
        a.await("缺少酷狗的登录字段，确认复制完整（不要只复制一半）") // refused: no token
        a.type("KugooID=20001", StandinServer.webCookie("kg"))
        a.await("格式看起来没问题，可以直接导入")
        a.tap("导入")
        until(what = "the Kugou session") { a.vm.isPlatformLoggedIn(MusicSource.KG) }
        a.vm.go(Screen.SETTINGS) // a successful import leaves SETTINGS for HOME
        a.await("酷狗用户")
        assertFalse(a.shows("未登录"))
        first.pause().stop().destroy() // closed and started again: the logins come back from PlatformStore
        val b = launch().get()
        b.vm.go(Screen.SETTINGS)
        listOf("网易测试用户", "QQ测试用户", "酷狗用户").forEach { b.await(it) }
    }

    @Test fun kugouLogsInByQrCodeAndByPhoneCodeWithAnAccountChoice() {
        val a = launch().get()
        a.vm.go(Screen.SETTINGS)
        a.await("酷狗音乐")
        a.tap("酷狗音乐")
        a.await("发不出短信？改用扫码登录")
        a.tap("发不出短信？改用扫码登录")
        until(what = "the QR code") { StandinServer.lastKgQrKey() != null }
        val key = StandinServer.lastKgQrKey()
        StandinServer.kgQrScan(key)
        a.await("已扫码，请在手机上点「确认登录」")
        StandinServer.kgQrConfirm(key)
        a.await("酷狗用户") // back on SETTINGS with the QR account
        a.tap("退出")
        until(what = "the logout") { a.texts().count { it == "未登录" } == 3 && !a.shows("登录网易云") && !a.shows("登录酷狗") }
        a.tap("酷狗音乐")
        a.await("手机号")
        a.type("手机号", "13800000002") // a phone with two accounts
        a.tap("获取验证码")
        a.await("验证码已发送") // the stand-in's answer, shown once the send is over
        a.type("验证码", StandinServer.lastKgSmsCode("13800000002"))
        a.tap("登录") // the last one: the panel's button
        a.await("UID 20003")
        a.tap("酷狗小号B")
        until(what = "the chosen account on SETTINGS") { a.shows("酷狗小号B") && !a.shows("UID 20003") }
    }

    @Test fun platformPlaylistsOpenAndAKugouShareLinkImportsAndGoes() {
        val a = launch { it.updateHomePlatform(MusicSource.WY) }.get()
        a.vm.importCookie(MusicSource.WY, StandinServer.webCookie("wy"))
        a.vm.importCookie(MusicSource.KG, StandinServer.webCookie("kg"))
        until(what = "the logins") { a.vm.isPlatformLoggedIn(MusicSource.WY) && a.vm.isPlatformLoggedIn(MusicSource.KG) }
        a.tap("我的歌单")
        a.await("通勤歌单") // home "my library": the NetEase account's lists
        a.tap("全部")
        a.await("我的歌单 · 网易云")
        until(what = "the PLATFORM_LIBRARY rows") { a.texts().count { it == "通勤歌单" } == 2 } // its row beside the home card
        a.tap("通勤歌单")
        a.await("海边的风") // PLAYLIST: the list's songs
        a.vm.go(Screen.HOME)
        until(what = "HOME") { !a.shows("海边的风") }
        a.vm.setHomePlatform(MusicSource.KG) // the platform menu's 酷狗 (its pop-up never settles under this host)
        a.await("默认收藏")
        a.tap("导入")
        a.await("导入酷狗歌单")
        a.type("https://m.kugou.com/plist/list/1234567.html", "https://m.kugou.com/plist/list/5550001.html")
        a.tap("导入") // the sheet's button
        a.await("华语精选")
        until(what = "the import toast") { ShadowToast.getTextOfLatestToast() == "已导入《华语精选》· 4 首" }
        a.tap("华语精选")
        a.await("小城的夏天")
        a.vm.go(Screen.HOME)
        until(what = "HOME") { !a.shows("小城的夏天") }
        a.tap("导入")
        a.await("导入酷狗歌单")
        a.tap("移除") // the imported list's row in the sheet
        a.tap("取消")
        until(what = "the removal") { !a.shows("华语精选") }
        assertTrue(a.vm.prefs.kgImported.isEmpty())
    }
}
