/*
 * Drives three screens through their visible text: the player's lyrics seeking to a tapped line,
 * local songs filtered by a block word, and a download listed in the history. Local songs come
 * from MediaLibrary, registered under the media authority, so the app's scan reads its two fixed
 * rows. The downloaded file is read back from the app's external Music directory.
 */
package com.brasatia.music

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore.Audio.Media
import com.brasatia.music.ui.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @get:Rule val standin = StandinRule()

    @Test fun playerShowsTheLyricsAndSeeksToATappedLine() {
        val a = launch(view("brasatia://play?platform=163&id=1901002")) { it.updateAutoNext(false) }.get()
        a.await("Here comes the morning light")
        until(what = "playback") { a.vm.player.currentPosition > 0 }
        // Pausing keeps the position fixed at the seek target so it can be compared exactly.
        a.vm.player.pause()
        // The lyrics sit on a horizontal pager page, so scrollTo swipes across until the line
        // shows.
        a.scrollTo("Every shadow slowly letting go", horizontal = true)
        a.tap("Every shadow slowly letting go")
        // 2800 is the start time of the tapped line.
        assertEquals(2800L, a.vm.player.currentPosition)
    }

    /** The device's media library: two songs on the external volume. */
    class MediaLibrary : ContentProvider() {
        override fun onCreate() = true
        /**
         * Every query gets the same cursor regardless of selection, arguments or order.
         */
        override fun query(uri: Uri, columns: Array<String>?, sel: String?, args: Array<String>?, order: String?) =
            MatrixCursor(arrayOf(Media._ID, Media.TITLE, Media.ARTIST, Media.ALBUM, Media.DURATION, Media.DISPLAY_NAME, Media.MIME_TYPE, Media.IS_MUSIC, Media.DATA)).apply {
                // Internal volume queries get an empty cursor, so each song is listed once.
                if (uri.pathSegments.firstOrNull() != "internal") {
                    addRow(arrayOf(1L, "夜航星", "不才", "夜航星", 240_000L, "夜航星.mp3", "audio/mpeg", 1, "/storage/emulated/0/Music/夜航星.mp3"))
                    // This row's title holds the word blocked later, which makes it the one the
                    // rescan drops.
                    addRow(arrayOf(2L, "电台节目 第3期", "主播", "节目", 1_800_000L, "radio3.mp3", "audio/mpeg", 1, "/storage/emulated/0/Music/radio3.mp3"))
                }
            }
        override fun getType(uri: Uri) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, sel: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, sel: String?, args: Array<String>?) = 0
    }

    @Test fun aBlockWordHidesLocalSongsUntilItIsRemoved() {
        // The media authority plus the granted audio permission let the app's scan run against
        // MediaLibrary.
        Robolectric.setupContentProvider(MediaLibrary::class.java, "media")
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        val a = launch().get()
        a.tap("本地")
        a.await("电台节目 第3期")
        a.tap("屏蔽回收站")
        a.scrollTo("输入关键词，如 语音 / 广告 / 某目录名")
        a.type("输入关键词，如 语音 / 广告 / 某目录名", "电台")
        a.tap("添加")
        // Adding the word triggers a rescan that leaves only the title without it.
        until(what = "the rescan") { a.vm.localSongs.map { it.name } == listOf("夜航星") }
        a.await("已屏蔽 1 条")
        a.scrollTo("移除")
        a.tap("移除")
        // Removing the word brings both rows back on the next scan.
        until(what = "the rescan") { a.vm.localSongs.size == 2 }
        assertFalse(a.vm.prefs.localBlockWords.contains("电台"))
    }

    @Test fun downloadSavesATaggedFileAndListsItInTheHistory() {
        val a = launch().get()
        a.await("Morning Light")
        // tapIn finds the menu button inside the Morning Light row, not the same button in another
        // row.
        a.tapIn("Morning Light", "更多操作")
        a.tap("下载") // the song menu's
        until(what = "the download") { a.vm.prefs.downloadHistory.isNotEmpty() }
        // single fails if the download left anything other than exactly one file.
        val file = app.getExternalFilesDir(Environment.DIRECTORY_MUSIC)!!.listFiles()!!.single()
        assertEquals("Aurora Lane - Morning Light.flac", file.name)
        val bytes = file.readBytes()
        // The first four bytes are the FLAC stream marker, so the saved file is FLAC data and not
        // just named .flac.
        assertEquals("fLaC", String(bytes, 0, 4))
        assertTrue(String(bytes).contains("Here comes the morning light")) // the lyric tag
        a.vm.go(Screen.SETTINGS)
        a.await("下载记录")
        a.tap("下载记录")
        a.await("下载历史")
        assertTrue(a.shows("Morning Light"))
    }
}
