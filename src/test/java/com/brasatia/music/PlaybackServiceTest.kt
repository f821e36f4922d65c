/*
 * Checks the media session side of playback: the notification built for the playing song, its
 * buttons, a controller's rating, and the lyric broadcast. The first test starts playback through
 * the UI, then builds PlaybackService by hand from the start intent the app sent, and wires the
 * service's binder so that a MediaController can connect. PlaybackService.push is called to
 * refresh the notification after state changes, and each button press replays the saved intent of
 * its PendingIntent into onStartCommand.
 */
package com.brasatia.music

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.media3.common.HeartRating
import androidx.media3.session.MediaController
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionToken
import com.brasatia.music.playback.NowPlaying
import com.brasatia.music.playback.PlaybackService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlaybackServiceTest {
    @get:Rule val standin = StandinRule()

    @Test fun notificationShowsTheSongAndItsActionsAndRatingReachThePlayer() {
        // signIn is needed because the favourite action adds to the account; autoNext off leaves
        // the song unchanged until the next button is pressed.
        val a = launch { it.updateAutoNext(false); signIn(it) }.get()
        a.await("晴天")
        a.tap("晴天") // the first of the home screen's hot songs
        until(what = "playback") { a.vm.player.currentPosition > 0 }
        // The app starts its service; a controller (system UI, a car) connects to its session.
        val started = shadowOf(app).nextStartedService
        // Robolectric does not run services that an app starts, so the intent is taken from
        // nextStartedService and driven through create and startCommand.
        val running = Robolectric.buildService(PlaybackService::class.java, started).create().startCommand(0, 1)
        val service = running.get()
        val component = ComponentName(app, PlaybackService::class.java)
        val bind = Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component)
        // Registering the binder for the session interface intent lets the controller's bind reach
        // this very instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, component, service.onBind(bind))
        val connecting = MediaController.Builder(app, SessionToken(app, component)).buildAsync()
        // buildAsync completes only when the looper runs, so until steps it.
        until(what = "the controller") { connecting.isDone }
        val controller = connecting.get()
        PlaybackService.push(app)
        val nm = app.getSystemService(NotificationManager::class.java)
        // The notification may be posted as the foreground one or through NotificationManager;
        // either is accepted.
        until(what = "the notification") { shadowOf(nm).allNotifications.isNotEmpty() || shadowOf(service).lastForegroundNotification != null }
        val n = shadowOf(service).lastForegroundNotification ?: shadowOf(nm).allNotifications.last()
        assertEquals("晴天", n.extras.getString(NotificationCompat.EXTRA_TITLE))
        // Play and pause swap with state, so both are subtracted; what remains must be the three
        // fixed actions in this order.
        assertEquals(listOf("收藏", "上一首", "下一首"), n.actions.map { it.title.toString() } - setOf("暂停", "播放"))
        fun press(title: String) {
            val last = shadowOf(service).lastForegroundNotification ?: shadowOf(nm).allNotifications.last()
            // The latest notification is read on each press because push can replace it; its
            // button's saved intent goes straight to onStartCommand, as a system tap would.
            service.onStartCommand(shadowOf(last.actions.first { it.title == title }.actionIntent).savedIntent, 0, 2)
            settle()
        }
        press("收藏")
        until(what = "the favourite") { a.vm.isFavorite(a.vm.current) }
        // A HeartRating of false from the controller must clear the favourite set by the button.
        controller.setRating(HeartRating(false))
        until(what = "the rating") { !a.vm.isFavorite(a.vm.current) }
        press("下一首")
        until(what = "the next song") { a.vm.current?.name == "Morning Light" }
        a.vm.player.pause()
        // The push after pausing refreshes the buttons so that a play action is present to press.
        PlaybackService.push(app)
        press("播放")
        assertTrue(a.vm.player.playWhenReady)
        controller.release()
        running.destroy()
    }

    @Test fun lyricBroadcastCarriesTheCurrentLineAndTheSettingOnlyBlanksTheSystemLine() {
        val lines = listOf("阳光落在旧书桌上", "风把心事吹成一首歌", "我们在操场边等雨停", "晴天来得刚刚好")
        fun sent() = shadowOf(app).broadcastIntents.filter { it.action == "com.vivo.musicwidgetmix.lyric" }
        // The same launch runs with the setting on and then off; each pass clears earlier
        // broadcasts first.
        for (on in listOf(true, false)) {
            shadowOf(app).clearBroadcastIntents()
            val running = launch(view("brasatia://play?platform=wy&id=1901001")) {
                it.updateAutoNext(false); it.updateBluetoothLyric(on)
            }
            // A broadcast carries a real lyric line in both passes; only NowPlaying.lyricLine
            // follows the setting.
            until(what = "a lyric broadcast") { sent().any { it.getStringExtra("vivomusicmix.extra.key.lyric") in lines } }
            assertEquals(on, NowPlaying.lyricLine in lines)
            // The activity is closed before the next pass so two never run at once.
            running.pause().stop().destroy()
        }
    }
}
