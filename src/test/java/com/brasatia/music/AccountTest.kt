/*
 * Drives the account flows end to end under Robolectric against StandinServer: registering,
 * logging out and in with captchas, editing the profile, and saving hearts to the account, the
 * platform or both. Each test launches the activity, taps and types by visible text, then reads
 * server-side state (captchas, e-mail codes, liked songs, account favourites) to confirm the UI's
 * actions reached the server. After every request the test waits for a fresh captcha through
 * nextCaptcha, because the screen fetches a new one once the old one is spent.
 */
package com.brasatia.music

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.brasatia.music.data.AccountApi
import com.brasatia.music.data.MusicSource
import com.brasatia.music.data.Prefs
import com.brasatia.music.standin.StandinServer
import com.brasatia.music.ui.Screen
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @get:Rule val standin = StandinRule()

    /** The captcha the login screen fetched after [previous] (each request uses one up, the screen then fetches another). */
    private fun nextCaptcha(previous: String?): String {
        // With a null previous value this check passes at once, because lastCaptcha's result is
        // returned as a non-null String; later calls block until the screen's refetch replaces the
        // old captcha.
        until(what = "a new captcha") { StandinServer.lastCaptcha() != previous }
        return StandinServer.lastCaptcha()
    }

    /**
     * Blocks the test thread to read the signed-in account's favourites with the token stored in
     * Prefs, and keeps only song ids for membership checks.
     */
    private fun accountFavourites() = runBlocking { AccountApi.favorites(Prefs(app).token) }.map { it.id }

    @Test fun registerLogOutAndLogInAgainWithTheCaptcha() {
        val a = launch().get()
        a.tap("登录") // the home header's person icon
        a.await("登录星海")
        // The login screen's first captcha is read here, and each later read is chained on the
        // value before it.
        var captcha = nextCaptcha(null)
        a.tap("去注册")
        captcha = nextCaptcha(captcha)
        a.type("用户名（3-20 位，中英文数字）", "nova")
        a.type("邮箱（用于验证和找回密码）", "nova@example.com")
        a.type("密码（至少 8 位，不能纯数字）", "nova2024")
        a.type("图形验证码", captcha)
        // Asking for the e-mail code spends the graphic captcha, so registering needs the next
        // one.
        a.tap("获取")
        captcha = nextCaptcha(captcha)
        // The e-mail code is read from the server's record for that address.
        a.type("邮箱验证码", StandinServer.lastEmailCode("nova@example.com"))
        a.type("图形验证码", captcha)
        a.tap("注册")
        a.await("nova · 已登录")
        a.vm.go(Screen.SETTINGS)
        a.await("账户资料")
        a.tap("账户资料")
        a.await("退出登录")
        a.tap("退出登录")
        until(what = "the logout") { ShadowToast.getTextOfLatestToast() == "已退出登录" }
        settle(1000) // the profile screen fades out (on its way it calls back() once)
        a.tap("登录")
        a.await("登录星海")
        // Reopening the login screen fetches a captcha different from the one spent at
        // registration.
        captcha = nextCaptcha(captcha)
        a.type("用户名或邮箱", "nova")
        a.type("密码", "nova2024")
        a.type("图形验证码", "0000") // the stand-in never draws a 0
        a.tap("登录")
        a.await("图形验证码错误")
        // The failed login also spent a captcha, so the retry waits for the next one.
        captcha = nextCaptcha(captcha)
        a.type("图形验证码", captcha)
        a.tap("登录")
        a.await("nova · 已登录")
    }

    @Test fun profileChangesTheAvatarThePasswordAndTheEmail() {
        val a = launch { signIn(it) }.get()
        a.vm.go(Screen.SETTINGS)
        a.await("demo@brasatia.example") // the session refresh has brought the account's e-mail
        a.tap("账户资料")
        a.await("更换头像")
        // A blank 64×64 RGB PNG built in memory gives the picker result real image bytes.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        val picked = Uri.parse("content://media/picker/0/com.android.providers.media.photopicker/media/1")
        // The shadow content resolver serves these bytes for the picked URI, so no media provider
        // is needed.
        shadowOf(app.contentResolver).registerInputStreamSupplier(picked) { ByteArrayInputStream(png) }
        a.tap("更换头像")
        // The tap may start a permission request before the picker; the sequence drains the
        // started-for-result queue until it returns null, and last throws if only permission
        // requests were found.
        val request = generateSequence { shadowOf(a).nextStartedActivityForResult }.last { it.intent.action != "android.content.pm.action.REQUEST_PERMISSIONS" } // the photo picker
        // Returning RESULT_OK with the URI as data is what the activity receives as the chosen
        // image.
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picked))
        a.await("头像已更新")
        a.tap("恢复默认")
        a.await("头像已清除")
        a.tap("修改密码")
        a.type("原密码", "demo1234")
        a.type("新密码（至少 8 位）", "starsea2024")
        a.tap("保存新密码") // the confirmation is still empty
        a.await("两次输入的新密码不一致")
        a.type("确认新密码", "starsea2024")
        a.tap("保存新密码")
        a.await("密码已修改")
        a.tap("修改邮箱")
        a.type("新邮箱", "demo2@example.com")
        a.tap("获取")
        // The code is sent after the tap, so the test polls the server before reading it.
        until(what = "the e-mail code") { StandinServer.lastEmailCode("demo2@example.com") != null }
        a.type("验证码", StandinServer.lastEmailCode("demo2@example.com"))
        a.tap("确认更换邮箱")
        a.await("邮箱已更新")
        assertTrue(a.shows("demo2@example.com")) // the profile's e-mail row (the input is cleared on success)
    }

    @Test fun aHeartAsksWhereToSaveAndTheFavouritesScreenFiltersBySource() {
        // The session and home platform are stored before the activity starts.
        val a = launch { signIn(it); it.updateHomePlatform(MusicSource.WY) }.get()
        assertTrue(a.vm.importCookie(MusicSource.WY, StandinServer.webCookie("wy")))
        a.await("晴天里的周杰伦")
        a.tap("晴天里的周杰伦")
        a.await("已收藏到 1 个账号") // 晴天, liked on NetEase: the platform session is in place
        a.tap("未收藏") // 七里香, the playlist's last song
        a.await("收藏到")
        assertTrue(a.shows("星海账号") && a.shows("网易云音乐账号"))
        a.tap("两边都收藏")
        a.await("星海和平台都收藏了")
        // The choice writes to two places, so the platform's liked list and the account favourites
        // are both polled for the song id.
        until(what = "both favourites") { "1901008" in StandinServer.likedSongs("wy") && "1901008" in accountFavourites() }
        a.vm.back()
        a.tap("收藏")
        a.await("网易云 wy")
        a.tap("网易云 wy")
        a.await("1 首 · 网易云音乐")
        a.tap("星海和平台都收藏了") // saved on both: the sheet shows the details
        a.await("收藏详情")
        a.tap("星海账号")
        a.await("还没有收藏，去搜一首吧")
        // Only the account side is cleared; the next check confirms the platform like is kept.
        until(what = "the removal") { accountFavourites().isEmpty() }
        assertTrue("1901008" in StandinServer.likedSongs("wy"))
    }

    @Test fun aPlatformHeartLikesAndUnlikesOnThePlatformAndLikedSongsShowAsLiked() {
        // With the default target set to platform, a heart saves straight to the platform and no
        // sheet asks where to save.
        val a = launch { it.updateHomePlatform(MusicSource.WY); it.updateDefaultFavTarget("platform") }.get()
        assertTrue(a.vm.importCookie(MusicSource.WY, StandinServer.webCookie("wy")))
        a.await("晴天里的周杰伦")
        a.tap("晴天里的周杰伦")
        a.await("七里香")
        a.await("已收藏到 1 个账号") // 晴天 is in the NetEase user's 我喜欢的音乐: preloaded as liked
        a.tap("未收藏") // 七里香, the last row
        until(what = "the like") { ShadowToast.getTextOfLatestToast() == "已收藏到网易云" }
        // The new like is expected at the head of the platform's liked list.
        assertEquals("1901008", StandinServer.likedSongs("wy").first())
        a.tap("已收藏到 1 个账号") // the last liked row: 七里香 again
        until(what = "the unlike") { ShadowToast.getTextOfLatestToast() == "已取消网易云收藏" }
        assertFalse("1901008" in StandinServer.likedSongs("wy"))
        // Unliking removes only that song; the earlier like stays.
        assertTrue("1901001" in StandinServer.likedSongs("wy"))
    }
}
