/*
 * Exercises the ways other apps reach the app: view links that play or favourite a song, a shared
 * audio file, and the favourites content provider. Each test starts MainActivity through launch,
 * steps the main looper with until and settle, and polls the view model, toasts, dialogs and the
 * provider's answers. Lambdas passed to launch write Prefs before the activity starts: switching
 * autoNext off keeps the linked song current, and signIn stores a session before any favourite is
 * added.
 */
package com.brasatia.music

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import androidx.core.os.bundleOf
import com.brasatia.music.data.AccountApi
import com.brasatia.music.data.Prefs
import com.brasatia.music.external.ExternalAccessPolicy
import com.brasatia.music.external.FavoriteProvider
import com.brasatia.music.standin.StandinServer
import com.brasatia.music.ui.Screen
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBinder
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EntryPointsTest {
    /**
     * The rule resets StandinServer before each test and closes every activity launch opened, so
     * favourites and screens never carry over between tests.
     */
    @get:Rule val standin = StandinRule()

    @Test fun playLinkPlaysThatSong() {
        // The platform value 163 is accepted here, while other links use wy; with autoNext off the
        // player stays on 1901002 while the assertions read current.
        val vm = launch(view("brasatia://play?platform=163&id=1901002&quality=high")) { it.updateAutoNext(false) }.get().vm
        assertEquals(Screen.PLAYER, vm.screen)
        assertEquals("1901002", vm.current?.id)
        // Either condition counts: a short track may already be paused when polled, but its
        // position has then moved past zero.
        until(what = "playback") { vm.player.isPlaying || vm.player.currentPosition > 0 }
        // playingQuality is the label of the tier picked by the link's quality=high, not the
        // stored default.
        assertEquals("高品质", vm.playingQuality)
    }

    @Test fun audioFileFromAnotherAppPlays() {
        val file = java.io.File(app.cacheDir, "morning.wav")
        // The file is fetched before launch, so the intent carries a real file URI with an audio
        // MIME type, as a file manager would send.
        kotlinx.coroutines.runBlocking { com.brasatia.music.data.Downloader.fetch("https://api.brasatia.example/media/wy/1901002.wav", file) { } }
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "audio/wav").setClass(app, MainActivity::class.java)
        val vm = launch(intent) { it.updateAutoNext(false) }.get().vm
        assertEquals(Screen.PLAYER, vm.screen)
        assertEquals(com.brasatia.music.data.MusicSource.LOCAL, vm.current?.source)
        // The local song is named after the file with its extension dropped.
        assertEquals("morning", vm.current?.name)
        until(what = "playback") { vm.player.isPlaying || vm.player.currentPosition > 0 }
    }

    @Test fun playLinkWithoutIdOrWithAnUnknownPlatformSaysSo() {
        launch(view("brasatia://play?platform=wy"))
        // The toast is read as soon as launch returns, so the message must be raised while the
        // activity starts.
        assertEquals("外部调用缺少参数：platform / id", ShadowToast.getTextOfLatestToast())
        launch(view("brasatia://play?platform=spotify&id=1"))
        assertEquals("不认识的平台：spotify", ShadowToast.getTextOfLatestToast())
    }

    @Test fun favoriteLinkFromAnUnknownAppAsksBeforeItFavorites() {
        // signIn in prepare supplies the account session that the favourite needs once the user
        // confirms.
        val c = launch(view("brasatia://favorite?platform=wy&id=1901001&action=add&target=brasatia&name=晴天")) { signIn(it) }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(shadowOf(dialog).message.contains("歌曲 ID：1901001"))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        until(what = "the favourite") { ShadowToast.getTextOfLatestToast() == "星海账号已收藏" }
        // Reading the server's list with the stored token shows the add reached the account, not
        // just local state.
        assertTrue(runBlocking { AccountApi.favorites(Prefs(app).token) }.any { it.id == "1901001" })
        // recreate rebuilds the activity from the same intent; because the latest dialog is still
        // the same instance, no second dialog was opened.
        c.recreate() // a rotation: the link is not handled again
        settle()
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test fun providerServesAnAuthorizedAppAndRefusesOthers() {
        val a = launch { signIn(it) }.get()
        a.vm.go(Screen.SETTINGS)
        a.await("允许其它应用读写收藏")
        // The switch starts on (one tap in SettingsTest leaves it off), so this tap turns it off
        // and the next turns it back on.
        a.tap("允许其它应用读写收藏")
        a.tap("允许其它应用读写收藏") // on again: fetches the list of authorized apps
        until(what = "the access list") { ExternalAccessPolicy.snapshot(app).fromServer }
        val partner = "com.example.partner" // the stand-in lists it with the SHA-256 of these certificate bytes
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = partner
            signingInfo = Shadow.newInstanceOf(SigningInfo::class.java).also { shadowOf(it).setSignatures(arrayOf(Signature(partner.toByteArray()))) }
        })
        // One UID maps to the listed partner and the other to an unlisted package; setCallingUid
        // makes the provider see the first as caller until it is changed below.
        shadowOf(app.packageManager).setPackagesForUid(10123, partner)
        shadowOf(app.packageManager).setPackagesForUid(10124, "com.example.other")
        ShadowBinder.setCallingUid(10123)
        val uri = Uri.parse("content://${FavoriteProvider.AUTHORITY}")
        // The set method adds the favourite; the !! fails the test outright if the provider
        // returns no bundle.
        val set = app.contentResolver.call(uri, "set", null, bundleOf("platform" to "wy", "id" to "1901001", "action" to "add", "target" to "brasatia"))!!
        // Code 0 is success, and msg becomes the assertion message, so a failure shows the
        // provider's reason.
        assertEquals(set.getString("msg"), 0, set.getInt("code"))
        StandinServer.stop() // the network is down: the status is an error, and no empty list is kept
        assertEquals(502, app.contentResolver.call(uri, "status", null, bundleOf("platform" to "wy", "id" to "1901001"))!!.getInt("code"))
        StandinServer.start()
        // The query answers with one row whose brasatia column is 1 for a favourited song; use
        // closes the cursor.
        app.contentResolver.query(uri.buildUpon().appendQueryParameter("platform", "wy").appendQueryParameter("id", "1901001").build(), null, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals(1, it.getInt(it.getColumnIndexOrThrow("brasatia")))
        }
        // The list method returns the platform's favourites as JSON text; searching for the quoted
        // id matches a string element exactly.
        assertTrue(app.contentResolver.call(uri, "list", null, bundleOf("platform" to "wy"))!!.getString("json")!!.contains("\"1901001\""))
        ShadowBinder.setCallingUid(10124)
        // The same status call from the unlisted package is refused with 403 even though the song
        // is favourited.
        assertEquals(403, app.contentResolver.call(uri, "status", null, bundleOf("platform" to "wy", "id" to "1901001"))!!.getInt("code"))
    }
}
