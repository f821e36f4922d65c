/*
 * Runs a media session service that mirrors the shared NowPlaying state into a Media3 session and
 * a hand-built playback notification, and turns notification button taps back into NowPlaying
 * callbacks. Callers use push to start the service, and refresh writes playlist metadata and hands
 * a rebuilt notification to the callback captured by the notification provider. The session and
 * provider are set up in onCreate only when PlayerHolder already holds a player; otherwise refresh
 * returns at once. The companion's running flag and instance field are set in onCreate and cleared
 * in onDestroy. Clearing the notification, or refreshing while NowPlaying is inactive, resets the
 * state and stops the service.
 */
package com.brasatia.music.playback

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.os.Bundle

import androidx.core.app.NotificationCompat
import androidx.media3.common.HeartRating
import androidx.media3.common.Rating
import androidx.media3.session.CommandButton
import androidx.media3.session.MediaNotification
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionResult

import com.brasatia.music.MainActivity
import com.brasatia.music.R
import com.brasatia.music.data.DebugLog

import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

/**
 * 播放会话服务：把 [NowPlaying] 的播放状态发布到媒体会话与通知栏，
 * 通知按钮（收藏/上一首/播放/下一首/清除）经 [onStartCommand] 转给 [NowPlaying] 的回调。
 */
class PlaybackService : MediaSessionService() {

    /**
     * Null until onCreate finds a player and again after onDestroy; refresh and onGetSession both
     * read it, so without a player no session is published.
     */
    private var session: MediaSession? = null
    /**
     * Overwritten each time the framework asks the provider for a notification; until that first
     * request, refresh updates only the metadata.
     */
    private var notifCallback: MediaNotification.Provider.Callback? = null

    companion object {
        private const val CHANNEL_ID = "brasatia_playback"
        /**
         * Every notification built here carries this id, so each rebuild replaces the same
         * notification instead of adding another.
         */
        private const val NOTIF_ID = 1001
        /**
         * serviceIntent uses the action string's hashCode as the PendingIntent request code, which
         * keeps each button's intent separate as long as the hashes differ.
         */
        private const val ACTION_UPDATE = "com.brasatia.music.UPDATE"
        private const val ACTION_PREV = "com.brasatia.music.PREV"
        private const val ACTION_TOGGLE = "com.brasatia.music.TOGGLE"
        private const val ACTION_NEXT = "com.brasatia.music.NEXT"
        private const val ACTION_FAV = "com.brasatia.music.FAV"
        private const val ACTION_CLOSE = "com.brasatia.music.CLOSE"

        /** Service 是否存活（已 onCreate、尚未 onDestroy）：决定 push 走 startService 还是前台启动 */
        @Volatile private var running = false

        /** 当前存活的 Service 实例，供 [push] 直接 [refresh] 重建通知 */
        @Volatile private var instance: PlaybackService? = null

        /**
         * 推送当前播放状态：
         * - Service 运行中 → startService(UPDATE)；
         * - Service 未运行 → API 26+ 以 startForegroundService 启动，否则 startService；
         * 随后若已有实例则直接 [refresh]。
         */
        fun push(ctx: android.content.Context) {
            // 未激活（idle）时不启动也不重建
            if (!NowPlaying.active) return
            val intent = android.content.Intent(ctx, PlaybackService::class.java).setAction(ACTION_UPDATE)
            if (running) {
                // runCatching swallows failures such as the system refusing a start from the
                // background; push still goes on to refresh any existing instance.
                runCatching { ctx.startService(intent) }
            } else {
                runCatching {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                        ctx.startForegroundService(intent)
                    else ctx.startService(intent)
                }
            }
            // On the first push, onCreate has usually not run yet, so instance is null and the
            // UPDATE case in onStartCommand does the refresh instead.
            instance?.refresh()
        }

        /** 停止 Service。 */
        fun stop(ctx: android.content.Context) {
            // Stopping leads to onDestroy, which clears running and instance and releases the
            // session.
            runCatching {
                ctx.stopService(android.content.Intent(ctx, PlaybackService::class.java))
            }
        }
    }

    private val sessionCallback = object : MediaSession.Callback {
        /** 评分请求（如收藏）→ 通过 [NowPlaying.onSetRating] 交给外部处理 */
        override fun onSetRating(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            rating: Rating,
        ): ListenableFuture<SessionResult> {
            // For example, a rated heart gives want=true and an unrated heart gives want=false, so
            // an unset heart still reaches the callback as an unfavourite request.
            val want: Boolean
            if (rating is HeartRating) {
                // A heart rating counts as wanted only when it is rated and a heart.
                want = rating.isRated && rating.isHeart
            } else {
                // 未评分的非心形评分：不做处理
                if (!rating.isRated) return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
                // Any other rating that isRated reports as set is taken as want=true, whatever its
                // value.
                want = true
            }
            DebugLog.i("SESSION", "onSetRating want=$want")
            // If no callback is registered, nothing happens, but the controller still gets a
            // success result.
            NowPlaying.onSetRating?.invoke(want)
            return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
        }

        // The mediaId is ignored; every request goes through the same path and applies to whatever
        // NowPlaying currently describes.
        override fun onSetRating(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaId: String,
            rating: Rating,
        ): ListenableFuture<SessionResult> = onSetRating(mediaSession, controller, rating)

        override fun onPostConnect(mediaSession: MediaSession, controller: MediaSession.ControllerInfo) {
            // Intentionally empty – no post-connect action needed.
        }

        // Returning false leaves media button intents to the session's default handling.
        override fun onMediaButtonEvent(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            intent: Intent,
        ): Boolean = false

        override fun onDisconnected(mediaSession: MediaSession, controller: MediaSession.ControllerInfo) {
            // Intentionally empty – no cleanup needed on disconnect.
        }

        /** 返回 0 表示放行该命令 */
        @Deprecated("Deprecated in Java")
        override fun onPlayerCommandRequest(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            playerCommand: Int,
        ): Int = SessionResult.RESULT_SUCCESS
    }

    // 通知提供者：记下框架给的回调，供 [refresh] 主动更新通知。
    private val notificationProvider = object : MediaNotification.Provider {
        override fun createNotification(
            mediaSession: MediaSession,
            customLayout: ImmutableList<CommandButton>,
            actionFactory: MediaNotification.ActionFactory,
            onNotificationChangedCallback: MediaNotification.Provider.Callback,
        ): MediaNotification {
            // Keeping the callback lets refresh push updates without waiting for the framework;
            // customLayout and actionFactory are ignored, so the buttons come only from
            // buildNotification.
            notifCallback = onNotificationChangedCallback
            return buildNotification()
        }

        // Custom commands are never handled here; notification buttons arrive as service intents
        // in onStartCommand instead.
        override fun handleCustomCommand(
            mediaSession: MediaSession,
            action: String,
            extras: Bundle,
        ): Boolean = false
    }

    /** 构造播放通知（标题/歌手+音质 + 收藏/上一首/播放/下一首 + 封面）。供框架回调与 [refresh] 共用，
     *  统一从 [NowPlaying] 取值。 */
    private fun buildNotification(): MediaNotification {
        val np = NowPlaying
        // Chooses the layout: with lyric "la la" the text is that line and the subtext the artist;
        // without a lyric the text is the subtitle and there is no subtext.
        val hasLyric = np.lyricLine.isNotBlank()
        // 第二行：歌手 · 来源站 · 音质
        val subtitle = buildString {
            append(np.artist)
            if (np.sourceLabel.isNotBlank()) append(" · ").append(np.sourceLabel)
            // For example, artist "A", empty sourceLabel and quality "FLAC" give "A · FLAC".
            if (np.quality.isNotBlank()) append(" · ").append(np.quality)
        }
        val n = NotificationCompat.Builder(this, CHANNEL_ID).apply {
            // 小图标（状态栏）
            setSmallIcon(if (np.isPlaying) R.drawable.ic_stat_music else R.drawable.ic_stat_pause)
            // 不显示时间
            setShowWhen(false)
            // 有歌词时：正文为当前歌词行，副文本为歌手
            setContentTitle(np.title)
            setContentText(if (hasLyric) np.lyricLine else subtitle)
            setSubText(if (hasLyric) np.artist else null)
            setContentIntent(openIntent())
            // 清除通知时发 CLOSE → onStartCommand 里 NowPlaying.reset() + stopSelf()
            setDeleteIntent(serviceIntent(ACTION_CLOSE))
            // 播放中常驻
            setOngoing(np.isPlaying)
            // 只提醒一次
            setOnlyAlertOnce(true)
            // Together with the low-importance, soundless channel, this keeps frequent rebuilds
            // from making any noise.
            setSilent(true)
            // 锁屏公开显示
            setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            // 低优先级
            setPriority(NotificationCompat.PRIORITY_LOW)
            // 收藏
            addAction(
                if (np.favorite) R.drawable.ic_stat_fav_on else R.drawable.ic_stat_fav,
                if (np.favorite) "取消收藏" else "收藏",
                serviceIntent(ACTION_FAV),
            )
            // 上一首
            addAction(R.drawable.ic_stat_prev, "上一首", serviceIntent(ACTION_PREV))
            // 播放 / 暂停
            addAction(
                if (np.isPlaying) R.drawable.ic_stat_pause else R.drawable.ic_stat_play,
                if (np.isPlaying) "暂停" else "播放",
                serviceIntent(ACTION_TOGGLE),
            )
            // 下一首
            addAction(R.drawable.ic_stat_next, "下一首", serviceIntent(ACTION_NEXT))
            // 封面
            np.artwork?.let { setLargeIcon(it) }
        }.build()
        // The shared NOTIF_ID makes framework-built and refresh-built notifications replace each
        // other.
        return MediaNotification(NOTIF_ID, n)
    }

    override fun onCreate() {
        super.onCreate()
        // Set before the player check, so push treats the service as running even when no session
        // gets created.
        running = true
        instance = this
        // The channel must exist before any notification built with CHANNEL_ID is shown.
        createChannel()
        // 拿不到播放器就记日志并跳过会话创建
        val innerPlayer = PlayerHolder.player
        if (innerPlayer == null) {
            DebugLog.e("SESSION", "PlaybackService 启动但播放器尚未就绪，跳过会话")
            // Leaving without a session also skips the provider, so the framework's default
            // notification handling stays in place.
            return
        }
        val player = RoutingPlayer(innerPlayer)
        session = MediaSession.Builder(this, player)
            .setSessionActivity(openIntent())
            .setCallback(sessionCallback)
            .build()
        setMediaNotificationProvider(notificationProvider)
    }

    override fun onDestroy() {
        // Cleared first, so a push during teardown starts the service afresh rather than
        // refreshing this dying instance.
        running = false
        instance = null
        // Release errors are swallowed so that super.onDestroy always runs.
        runCatching {
            session?.let { sess ->
                try {
                    sess.release()
                } catch (e: Exception) {
                    // 释放会话失败时忽略
                }
            }
        }
        session = null
        super.onDestroy()
    }

    /**
     * Every controller gets the same session, or null when onCreate found no player.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    /** 播放实况变化或 startService(UPDATE) 时主动调用：向会话写入当前 metadata，
     *  并主动更新通知栏。 */
    fun refresh() {
        val sess = session ?: return
        val np = NowPlaying
        // 未激活 → 重置实况并停止服务
        if (!np.active) {
            // push returns early while inactive, so this branch is reached only from
            // onStartCommand or from a direct call made after the state turned inactive.
            np.reset()
            stopSelf()
            return
        }
        // A failure while writing the metadata is ignored, and the notification still gets
        // rebuilt.
        runCatching { sess.player.playlistMetadata = MediaMeta.build() }
        // Null until the framework has requested a notification at least once; until then only the
        // metadata changes.
        notifCallback?.let { cb ->
            cb.onNotificationChanged(buildNotification())
        }
    }

    /** 通知渠道：关闭振动、灯光与声音。 */
    private fun createChannel() {
        // Notification channels only exist from API 26, so older versions need nothing here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = getSystemService(NotificationManager::class.java) ?: return
        // An existing channel with this id is left as it is rather than being recreated.
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return
        val channel = NotificationChannel(CHANNEL_ID, "播放控制", NotificationManager.IMPORTANCE_LOW)
            .apply {
                setShowBadge(false)
                enableVibration(false)
                enableLights(false)
                setSound(null, null)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }
        nm.createNotificationChannel(channel)
    }

    private fun openIntent(): PendingIntent {
        val intent = Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Request code 10 keeps this apart from the service intents; FLAG_IMMUTABLE is mandatory
        // on API 31 and above.
        return PendingIntent.getActivity(
            this, 10, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /** 通知按钮的 PendingIntent：以 action 投递到本 Service 的 [onStartCommand]。 */
    private fun serviceIntent(action: String): PendingIntent {
        val intent = Intent(this, PlaybackService::class.java).setAction(action)
        return PendingIntent.getService(
            this, action.hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, such as the one a sticky restart delivers, falls through to the empty
        // else branch.
        when (intent?.action) {
            // The first push starts the service before an instance exists, so it refreshes here.
            ACTION_UPDATE -> refresh()
            ACTION_TOGGLE -> {
                val np = NowPlaying
                // onToggle takes priority; when it is null the choice depends on isPlaying, so a
                // playing track calls onPause and a paused one calls onPlay.
                np.onToggle?.invoke() ?: run {
                    if (np.isPlaying) np.onPause?.invoke() else np.onPlay?.invoke()
                }
            }
            ACTION_PREV -> NowPlaying.onPrev?.invoke()
            ACTION_NEXT -> NowPlaying.onNext?.invoke()
            ACTION_FAV -> NowPlaying.onFavorite?.invoke()
            ACTION_CLOSE -> {
                // 清除通知：先回调 onClose，再重置实况并停止服务
                NowPlaying.onClose?.invoke()
                NowPlaying.reset()
                stopSelf()
                // Returning before super and with START_NOT_STICKY means the system does not
                // restart the service after it is closed.
                return START_NOT_STICKY
            }
            else -> {}
        }
        // Passing the intent to MediaSessionService lets the framework handle intents meant for
        // it; START_STICKY asks the system to restart the service if it is killed.
        super.onStartCommand(intent, flags, startId)
        return START_STICKY
    }
}
