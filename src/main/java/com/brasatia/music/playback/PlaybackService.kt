package com.brasatia.music.playback

import B.Z0_2

import L2.K_2
import L2.f0_2

import O0.g_2

import O2.w_2

import R2.l_2

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.os.Bundle

import com.brasatia.music.MainActivity
import com.brasatia.music.R
import com.brasatia.music.data.DebugLog

import j1.d0_2
import j1.u_2

import m1.c_2
import m1.z

import n2.B0_2
import n2.E0_2
import n2.G0_2
import n2.O1_2
import n2.T_2
import n2.f1_2
import n2.o0_2
import n2.p0_2
import n2.q0
import n2.r0_2
import n2.u0_2
import n2.y0_2
import n2.z0_2

import p1.j_2

/**
 * 播放会话服务：把 [NowPlaying] 的播放状态发布到媒体会话与通知栏，
 * 通知按钮（收藏/上一首/播放/下一首/清除）经 [onStartCommand] 转给 [NowPlaying] 的回调。
 */
class PlaybackService : f1_2() {

    private var session: G0_2? = null
    private var notifCallback: p0_2? = null

    companion object {
        private const val CHANNEL_ID = "brasatia_playback"
        private const val NOTIF_ID = 1001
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
            // The first start uses startForegroundService on API 26+. Later pushes go through
            // startService while the service is alive.
            if (running) {
                runCatching { ctx.startService(intent) }
            } else {
                runCatching {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                        ctx.startForegroundService(intent)
                    else ctx.startService(intent)
                }
            }
            // If onCreate has not run yet, instance is null and this does nothing.
            instance?.refresh()
        }

        /** 停止 Service。 */
        fun stop(ctx: android.content.Context) {
            runCatching {
                ctx.stopService(android.content.Intent(ctx, PlaybackService::class.java))
            }
        }
    }

    private val sessionCallback = object : B0_2 {
        /** 评分请求（如收藏）→ 通过 [NowPlaying.onSetRating] 交给外部处理 */
        override fun onSetRating(
            mediaSession: G0_2,
            controller: E0_2,
            rating: d0_2,
        ): w_2 {
            val want: Boolean
            if (rating is u_2) {
                // A u_2 rating counts as wanted only when both p and q are true.
                want = rating.p && rating.q
            } else {
                // 未评分的非心形评分：不做处理
                if (!rating.c()) return l_2.C(O1_2(0))
                // Any other rating that c() reports as set is taken as want=true, whatever its
                // value.
                want = true
            }
            DebugLog.i("SESSION", "onSetRating want=$want")
            NowPlaying.onSetRating?.invoke(want)
            return l_2.C(O1_2(0))
        }

        override fun onSetRating(
            mediaSession: G0_2,
            controller: E0_2,
            mediaId: String,
            rating: d0_2,
        ): w_2 = onSetRating(mediaSession, controller, rating)

        override fun onPostConnect(mediaSession: G0_2, controller: E0_2) {
            // Intentionally empty – no post-connect action needed.
        }

        override fun onMediaButtonEvent(
            mediaSession: G0_2,
            controller: E0_2,
            intent: Intent,
        ): Boolean = false

        override fun onDisconnected(mediaSession: G0_2, controller: E0_2) {
            // Intentionally empty – no cleanup needed on disconnect.
        }

        /** 返回 0 表示放行该命令 */
        @Deprecated("Deprecated in Java")
        override fun onPlayerCommandRequest(
            mediaSession: G0_2,
            controller: E0_2,
            playerCommand: Int,
        ): Int = 0
    }

    // 通知提供者：记下框架给的回调，供 [refresh] 主动更新通知。
    private val notificationProvider = object : q0 {
        override fun createNotification(
            mediaSession: G0_2,
            customLayout: K_2,
            actionFactory: o0_2,
            onNotificationChangedCallback: p0_2,
        ): r0_2 {
            notifCallback = onNotificationChangedCallback
            return buildNotification()
        }

        override fun handleCustomCommand(
            mediaSession: G0_2,
            action: String,
            extras: Bundle,
        ): Boolean = false
    }

    /** 构造播放通知（标题/歌手+音质 + 收藏/上一首/播放/下一首 + 封面）。供框架回调与 [refresh] 共用，
     *  统一从 [NowPlaying] 取值。 */
    private fun buildNotification(): r0_2 {
        val np = NowPlaying
        val hasLyric = np.lyricLine.isNotBlank()
        // 第二行：歌手 · 来源站 · 音质
        val subtitle = buildString {
            append(np.artist)
            if (np.sourceLabel.isNotBlank()) append(" · ").append(np.sourceLabel)
            if (np.quality.isNotBlank()) append(" · ").append(np.quality)
        }
        val n = g_2(this, CHANNEL_ID).apply {
            // 小图标（状态栏）
            t.icon = if (np.isPlaying()) R.drawable.ic_stat_music else R.drawable.ic_stat_pause
            // 不显示时间
            j = false
            // 有歌词时：正文为当前歌词行，副文本为歌手
            e = g_2.d(np.title)
            // With a lyric, the lyric line replaces the artist/source/quality line, and the artist
            // moves to the sub text.
            f = g_2.d(if (hasLyric) np.lyricLine else subtitle)
            m = g_2.d(if (hasLyric) np.artist else null)
            g = openIntent()
            // 清除通知时发 CLOSE → onStartCommand 里 NowPlaying.reset() + stopSelf()
            t.deleteIntent = serviceIntent(ACTION_CLOSE)
            // 播放中常驻
            i(2, np.isPlaying())
            // 只提醒一次
            i(8, true)
            u = true
            // 锁屏公开显示
            p = 1
            // 低优先级
            i = -1
            // 收藏
            a(
                if (np.favorite) R.drawable.ic_stat_fav_on else R.drawable.ic_stat_fav,
                if (np.favorite) "取消收藏" else "收藏",
                serviceIntent(ACTION_FAV),
            )
            // 上一首
            a(R.drawable.ic_stat_prev, "上一首", serviceIntent(ACTION_PREV))
            // 播放 / 暂停
            a(
                if (np.isPlaying()) R.drawable.ic_stat_pause else R.drawable.ic_stat_play,
                if (np.isPlaying()) "暂停" else "播放",
                serviceIntent(ACTION_TOGGLE),
            )
            // 下一首
            a(R.drawable.ic_stat_next, "下一首", serviceIntent(ACTION_NEXT))
            // 封面
            np.artwork?.let { k(it) }
        }.c()
        return r0_2(n)
    }

    override fun onCreate() {
        super.onCreate()
        // These are set before the player check, so running is true even when no session exists,
        // and push() then uses plain startService.
        running = true
        instance = this
        createChannel()
        // 拿不到播放器就记日志并跳过会话创建
        val innerPlayer = PlayerHolder.player
        // Without a player, session stays null. onGetSession then returns null, refresh() returns
        // at once, and no notification provider is installed.
        if (innerPlayer == null) {
            DebugLog.e("SESSION", "PlaybackService 启动但播放器尚未就绪，跳过会话")
            return
        }
        val player = RoutingPlayer(innerPlayer)
        c_2.e(player.canAdvertiseSession())
        // The same empty bundle fills both extras arguments.
        val sessionExtras = Bundle.EMPTY
        val playerCommands = K_2.p
        val sessionCommands = f0_2.s
        // session activity intent
        val sessionActivityPendingIntent = openIntent()
        if (z.a_3 >= 31) {
            c_2.e(z0_2.a(sessionActivityPendingIntent))
        }
        val bitmapLoader = Z0_2(j_2(this))
        session = G0_2(
            this,
            player,
            sessionActivityPendingIntent,
            sessionCommands,
            sessionCallback,
            sessionExtras,
            sessionExtras,
            bitmapLoader,
        )
        setMediaNotificationProvider(notificationProvider)
    }

    override fun onDestroy() {
        // These are cleared first, so a concurrent push() stops using this instance before the
        // session is released.
        running = false
        instance = null
        runCatching {
            session?.let { sess ->
                try {
                    // Removal happens under the G0_2.b lock and before sess.a.q(), so the entry is
                    // dropped even when the release then throws.
                    synchronized(G0_2.b) {
                        G0_2.c.remove(sess.a.i)
                    }
                    sess.a.q()
                } catch (e: Exception) {
                    // 释放会话失败时忽略
                }
            }
        }
        // Cleared even when release failed, so onGetSession and refresh() never see a released
        // session.
        session = null
        super.onDestroy()
    }

    override fun onGetSession(controllerInfo: E0_2): G0_2? = session

    /** 播放实况变化或 startService(UPDATE) 时主动调用：向会话写入当前 metadata，
     *  并主动更新通知栏。 */
    fun refresh() {
        val sess = session ?: return
        val np = NowPlaying
        // 未激活 → 重置实况并停止服务
        if (!np.active) {
            // Reset comes before stopSelf, so the idle state is in place before the service goes
            // away.
            np.reset()
            stopSelf()
            return
        }
        // A metadata failure is swallowed, so the notification is still updated.
        runCatching { sess.c().setPlaylistMetadata(MediaMeta.build()) }
        notifCallback?.let { cb ->
            val mn = buildNotification()
            // The rebuilt notification goes through the executor held in the callback's fields,
            // not on the calling thread.
            val m = cb as T_2
            (m.p as y0_2).e.execute(
                u0_2(
                    m.o,
                    0,
                    m.p as y0_2,
                    m.q as G0_2,
                    mn,
                ),
            )
        }
    }

    /** 通知渠道：关闭振动、灯光与声音。 */
    private fun createChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = getSystemService(NotificationManager::class.java) ?: return
        // The channel is created only once. Changing the settings below does not alter a channel
        // that already exists.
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
        // A null intent, as on a sticky restart, falls through to the else branch.
        when (intent?.action) {
            ACTION_TOGGLE -> {
                val np = NowPlaying
                // onToggle takes priority. Without it, pause or play is chosen from the current
                // state. If neither is set, nothing happens.
                np.onToggle?.invoke() ?: run {
                    if (np.isPlaying()) np.onPause?.invoke() else np.onPlay?.invoke()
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
                // NOT_STICKY keeps the system from restarting the service after the user clears
                // it. super.onStartCommand is skipped on this path.
                return START_NOT_STICKY
            }
            else -> {}
        }
        super.onStartCommand(intent, flags, startId)
        // Every other action, including an unknown one, asks to be restarted after being killed.
        return START_STICKY
    }
}
