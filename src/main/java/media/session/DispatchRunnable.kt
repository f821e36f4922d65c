/*
 * Runs one of many deferred actions, picked by the integer kind given at construction, against an
 * untyped target and payload that each branch casts to the types it needs. Most branches forward a
 * player, session, controller or extractor event to another object, and several update fields on
 * the target before calling it. Because both values are stored as Any?, a wrong type for the
 * chosen kind only fails with an exception when run() executes. Kinds 0 to 21 have their own
 * branches, and any other kind runs the last branch.
 */
package media.session

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.RemoteException
import android.os.ResultReceiver
import android.util.LongSparseArray

import androidx.profileinstaller.ProfileInstallerInitializer

import j1.x0_2

import java.util.Random
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException

import n2.E0_2
import n2.G0_2
import n2.I1_2
import n2.J0_2
import n2.N0_2
import n2.O1_2
import n2.P0_2
import n2.h0_2
import n2.l0_2
import n2.m_2
import n2.n1_2
import n2.y0_2
import n2.z1_2

import p0.J_2

import s1.W_2
import s1.Y_2

import u1.M_2
import u1.O_2

import z1.L_2

class DispatchRunnable(@JvmField val target: Any?, @JvmField val kind: Int, @JvmField val payload: Any?) : Runnable {
    /**
     * Builds a kind 7 runnable, whose branch only runs the task. The caller argument is accepted
     * but not stored.
     */
    constructor(session: P0_2?, caller: E0_2?, task: Runnable?) : this(session, 7, task)

    override fun run() {
        when (kind) {
            0 -> {
                val dispatcher = target as PlayerEventDispatcher
                val level = m1.z.a_3
                val player = dispatcher.listener.a
                val videoSize = payload as x0_2?
                player.t0 = videoSize
                // t0 is assigned before the z_2.f call, so it already holds the new size while
                // that call runs.
                player.z_2.f(25, s1.t_2(videoSize))
            }
            // Kinds 1, 2 and 19 share one shape. They take an event time from the collector's g(),
            // then pass it to h with an event number and an object built from that same time and
            // the payload.
            1 -> {
                val dispatcher = target as PlayerEventDispatcher
                val level = m1.z.a_3
                val collector = dispatcher.listener.a.F
                val eventTime = collector.g()
                collector.h(eventTime, 1030, n1_2(eventTime, 17, payload as Exception?))
            }
            2 -> {
                val dispatcher = target as PlayerEventDispatcher
                val level = m1.z.a_3
                val collector = dispatcher.listener.a.F
                val eventTime = collector.g()
                collector.h(eventTime, 1019, n1_2(eventTime, 26, payload as String?))
            }
            3 -> {
                val owner = target as d.n_2
                val dispatcher = payload as d.w_2
                d.n_2.`_access$addObserverForBackInvoker`(owner, dispatcher)
            }
            4 -> {
                val e = (target as m1.r_2).e()
                (payload as C1.f_2).a(e)
            }
            5 -> {
                val owner = target as O2.C_2
                val future = payload as O2.w_2
                // The future is cancelled only while owner.o is an O2.a_2. In any other state it
                // is left untouched.
                if (owner.o is O2.a_2) {
                    future.cancel(false)
                }
            }
            6 -> {
                val info = target as h0_2
                // A set n turns this run into a no-op.
                if (!info.n) {
                    (payload as l0_2).j(info)
                }
            }
            // Casting the target throws on null or a wrong type before the Runnable runs. Nothing
            // else on the session is used.
            7 -> {
                (target as P0_2).javaClass
                (payload as Runnable).run()
            }
            8 -> {
                val b2 = (target as P0_2).o()
                (payload as O2.C_2).l(b2)
            }
            9 -> {
                val session = target as P0_2
                val host = session.h
                val player = payload as I1_2
                // The player is stored on the session and gets its N0_2 listener, kept in u,
                // before the host is told about it.
                session.s = player
                val listener = N0_2(session, player)
                player.addListener(listener)
                session.u = listener
                // A RemoteException from host.i.q is only logged, so activation and command setup
                // below still run.
                try {
                    host.i.q(0, player)
                } catch (e: RemoteException) {
                    m1.c_2.q("MSImplBase", "Exception in using media1 API", e)
                }
                val compat = host.k
                compat.a.a.setActive(true)
                val iterator = compat.c.iterator()
                if (iterator.hasNext()) {
                    B.C_2.w(iterator.next())
                    throw NullPointerException()
                }
                // r and the available commands are read from the player last, after the listener
                // is attached.
                session.r = player.m()
                session.f(player.getAvailableCommands())
            }
            10 -> {
                val future = target as O2.w_2
                // A cancelled future yields O1_2(1), and a failed or interrupted wait yields
                // O1_2(-1). Each case is logged, so the receiver is still answered in those cases.
                val result = try {
                    val value = future.get() as O1_2?
                    m1.c_2.i(value, "SessionResult must not be null")
                    value!!
                } catch (e1: CancellationException) {
                    m1.c_2.E("MediaSessionLegacyStub", "Custom command cancelled", e1)
                    O1_2(1)
                } catch (e1: ExecutionException) {
                    m1.c_2.E("MediaSessionLegacyStub", "Custom command failed", e1)
                    O1_2(-1)
                } catch (e1: InterruptedException) {
                    m1.c_2.E("MediaSessionLegacyStub", "Custom command failed", e1)
                    O1_2(-1)
                }
                // The result's o becomes the ResultReceiver result code and p its extras Bundle.
                val extras = result.p
                (payload as ResultReceiver).send(result.o, extras)
            }
            11 -> {
                val session = target as P0_2
                var caller = session.e()
                val intent = payload as Intent
                // With no caller from session.e(), a substitute E0_2 is built. It uses the intent
                // component's package name, or the fixed service name when the intent has no
                // component.
                if (caller == null) {
                    val component = intent.component
                    val packageName = if (component != null) {
                        component.packageName
                    } else {
                        "androidx.media3.session.MediaSessionService"
                    }
                    caller = E0_2(h1.q_2(packageName, -1, -1), 1003001300, 3, false, null, Bundle.EMPTY)
                }
                // A false result from n is only logged; the intent is not handled in any other
                // way.
                if (!session.n(caller, intent)) {
                    m1.c_2.n("MSessionService", "Ignored unrecognized media button intent.")
                }
            }
            12 -> {
                val futures = (target as y0_2).g
                val holder = payload as G0_2
                // Removing the entry first means a second run for the same holder finds null and
                // only clears holder.a.v.
                val future = futures.remove(holder) as O2.w_2?
                if (future != null && !future.cancel(false)) {
                    val controller: n2.v_2
                    try {
                        controller = R2.l_2.u(future) as n2.v_2
                    } catch (e2: CancellationException) {
                        // On either failure holder.a.v is still cleared before returning, as on
                        // the normal path at the end.
                        m1.c_2.E("MediaController", "MediaController future failed (so we couldn't release it)", e2)
                        holder.a.v = null
                        return
                    } catch (e2: ExecutionException) {
                        m1.c_2.E("MediaController", "MediaController future failed (so we couldn't release it)", e2)
                        holder.a.v = null
                        return
                    }
                    controller.release()
                }
                holder.a.v = null
            }
            13 -> {
                val service = target as z1_2
                val binder = (payload as m_2).asBinder()
                val manager = service.e
                // D looks up a caller for the binder. Only a found caller is passed to O, and an
                // unknown binder is ignored.
                val caller = manager.D(binder)
                if (caller != null) {
                    manager.O(caller)
                }
            }
            14 -> {
                (target as z1_2).e.A(payload as E0_2?)
            }
            15 -> {
                (target as ProfileInstallerInitializer).javaClass
                // From API 28 the handler comes from o2.g_2.a, and older versions construct a
                // plain Handler. Both use the main looper.
                val handler = if (Build.VERSION.SDK_INT >= 28) {
                    o2.g_2.a(Looper.getMainLooper())
                } else {
                    Handler(Looper.getMainLooper())
                }
                // Math.max(1000, 1) is 1000, so nextInt returns 0 to 999 and the postDelayed delay
                // falls between 5000 and 5999 ms.
                val nextInt = Random().nextInt(Math.max(1000, 1))
                handler.postDelayed(o2.e_2(payload as Context?, 0), nextInt + 5000L)
            }
            16 -> {
                p0.F_2.a(target as J_2, payload as LongSparseArray<*>)
            }
            17 -> {
                val player = target as s1.x_2
                val update = payload as s1.B_2
                // U is reduced by update.c, and the timeline and position work below runs only
                // when it reaches exactly 0. For example, U 3 with c 2 leaves 1, and that work is
                // skipped.
                val remaining = player.U - update.c
                player.U = remaining
                // V and W change only when d is true, and X only when f is true. Otherwise they
                // keep values from earlier updates.
                if (update.d) {
                    player.V = update.e
                    player.W = true
                }
                if (update.f) {
                    player.X = update.g
                }
                if (remaining == 0) {
                    val timeline = update.b.a
                    // When r() is false for the held v0.a but true for the new timeline, w0 and x0
                    // are reset to -1 and 0.
                    if (!player.v0.a.r() && timeline.r()) {
                        player.w0 = -1
                        player.x0 = 0L
                    }
                    if (!timeline.r()) {
                        val list = (timeline as Y_2).y.asList()
                        // The size equality is passed to m1.c_2.k before the loop replaces each C
                        // entry's c with the list item at the same index.
                        m1.c_2.k(list.size == player.C.size)
                        for (index in 0 until list.size) {
                            (player.C[index] as s1.w_2).c = list[index] as j1.l0_2
                        }
                    }
                    var hasChanged = true
                    var resolvedTimeUs = -9223372036854775807L
                    // hasChanged can stay true only when W was set and the period id or position
                    // differs from v0. The resolved time then adds the period's s from timeline.i,
                    // so d 1000 with s 200 gives 1200. When r() or b() is true, d is used
                    // unchanged.
                    if (player.W) {
                        if (update.b.b.equals(player.v0.b) && update.b.d == player.v0.r) {
                            hasChanged = false
                        }
                        if (hasChanged) {
                            if (!timeline.r() && !update.b.b.b()) {
                                val info = update.b
                                val periodId = info.b
                                val timeUs = info.d
                                val periodUid = periodId.a
                                val period = player.B
                                timeline.i(periodUid, period)
                                resolvedTimeUs = timeUs + period.s
                            } else {
                                resolvedTimeUs = update.b.d
                            }
                        }
                    } else {
                        hasChanged = false
                        resolvedTimeUs = -9223372036854775807L
                    }
                    // W is cleared on every update that reaches zero, so a later update must set d
                    // again before hasChanged can be true.
                    player.W = false
                    player.G(update.b, 1, player.X, hasChanged, player.V, resolvedTimeUs, -1, false)
                }
            }
            18 -> {
                val message = payload as W_2
                (target as s1.E).javaClass
                try {
                    // The message's monitor is entered and left before delivery, so the a.b call
                    // itself runs outside it.
                    synchronized(message) {}
                    try {
                        message.a.b(message.d, message.e)
                    } finally {
                        // b(true) sits in finally, so it runs even when a.b throws.
                        message.b(true)
                    }
                } catch (error: s1.k_2) {
                    m1.c_2.q("ExoPlayerImplInternal", "Unexpected error delivering message on external thread.", error)
                    throw RuntimeException(error)
                }
            }
            19 -> {
                val dispatcher = target as PlayerEventDispatcher
                val level = m1.z.a_3
                val collector = dispatcher.listener.a.F
                val eventTime = collector.g()
                collector.h(eventTime, 1012, t1.c_2(eventTime, payload as String?, 10))
            }
            20 -> {
                // The handler is reached through p_3 and U0. When it is null, the payload is
                // dropped without posting.
                val dispatcher = ((target as J0_2).p_3 as O_2).U0
                val handler = dispatcher.handler
                if (handler != null) {
                    handler.post(u1.n_2(dispatcher, payload as M_2?, 1))
                }
            }
            21 -> {
                val reference = target as v1.f_2
                val manager = reference.r
                // manager.e is called only while manager.p is non-zero and reference.q is false.
                // The reference is then added to manager.n.
                if (manager.p != 0 && !reference.q) {
                    // t_3 must be set at this point, because !! throws when it is null.
                    val looper = manager.t_3!!
                    reference.p = manager.e(looper, reference.o, payload as j1.s_2?, false)
                    manager.n.add(reference)
                }
            }
            else -> {
                val source = target as L_2
                val header = source.G
                val seekMap = payload as F1.B_2
                // When G is null, the payload's seek map is used unchanged. Otherwise a fixed
                // F1.s_2 replaces it.
                source.N = if (header == null) {
                    seekMap
                } else {
                    F1.s_2(-9223372036854775807L)
                }
                // When the payload's j() is -9223372036854775807L but O holds a different value, N
                // is wrapped in z1.H_2 together with the source.
                if (seekMap.j() == -9223372036854775807L && source.O != -9223372036854775807L) {
                    source.N = z1.H_2(source, source.N)
                }
                // O is read from the N chosen above, which may be the wrapped one.
                source.O = source.N.j()
                // P is true only when U is false and the payload's j() is -9223372036854775807L. Q
                // is then 7, and 1 otherwise.
                val unbounded = !source.U && seekMap.j() == -9223372036854775807L
                source.P = unbounded
                source.Q = if (unbounded) {
                    7
                } else {
                    1
                }
                source.u.u(source.O, seekMap.a(), source.P)
                // w() runs only while K is false, and only after u.u has received the final O, a()
                // and P.
                if (!source.K) {
                    source.w()
                }
            }
        }
    }
}
