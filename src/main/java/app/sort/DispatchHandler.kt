/*
 * Routes callbacks from many interfaces through one handler class, where the integer kind given at
 * construction picks what each override does and target holds the object that it acts on. Each
 * override casts target to the type its kind needs, so a handler built with a mismatched target
 * fails with a ClassCastException only when called. The secondary constructors keep one argument
 * as target, set a fixed kind and drop the others. The overrides share no state besides kind and
 * target, so calls may come in any order.
 */
package app.sort

import actions.Action
import actions.Observer

import android.os.Looper
import android.os.RemoteException
import android.view.Display
import android.view.Surface

import androidx.lifecycle.L_2

import async.Done

import codec.Codec
import codec.Codecs
import codec.Scorer

import collect.Capacity
import collect.Checks
import collect.FixedCollection
import collect.FixedList
import collect.Sink

import defaults.Defaults

import events.EventData
import events.EventTime

import function.Transform

import items.Item

import load.LoadInfo
import load.MediaLoad

import media.FormatGroup
import media.PlayerListener
import media.TrackFormat
import media.TrackMetadata
import media.UserRating

import player.Deltas
import player.PlayerState

import registry.Observers

import result.ResultCallback

import seek.StreamInfo
import seek.TimestampConverter

import session.ClientInfo
import session.ClientTask
import session.ConnectionResult
import session.ConnectionWatcher
import session.ControllerImpl
import session.ControllerTask
import session.Layouts
import session.PlaybackPosition
import session.PlayerTask
import session.PositionInfos
import session.ResultMaker
import session.SessionHost
import session.SessionPlayer
import session.SessionStub
import session.SessionTask
import session.SessionToken

import sizing.Sizes

import state.ValueHolder

import subtitle.EncodedCues
import subtitle.SubtitleWriter
import subtitle.TimedCues

import text.Captions

import util.Diagnostics
import util.ListenerEvent
import util.Numbers
import util.Receiver

import video.FrameTiming

import java.io.IOException
import java.util.Arrays

// One callback object for many interfaces; kind picks the behaviour each method runs.
class DispatchHandler(
    @JvmField val kind: Int,
    @JvmField val target: Any?
) : EntryFactory,
    TimestampConverter,
    Transform,
    Receiver,
    ResultCallback,
    ControllerTask,
    SessionTask,
    ClientTask,
    PlayerTask,
    ListenerEvent,
    Scorer {

    /**
     * Kind 25 with the shared Defaults object as target.
     */
    constructor() : this(25, Defaults.shared)

    /**
     * Only output is kept, as the kind 23 target; eventTime and time are dropped.
     */
    constructor(eventTime: EventTime?, output: Any?, time: Long) : this(23, output)

    /**
     * The deltas become the kind 21 target that invoke adds to an EventData.
     */
    constructor(eventTime: EventTime?, deltas: Deltas?) : this(21, deltas)

    /**
     * Only the load is kept, as the kind 22 target; invoke later copies its kind onto an
     * EventData.
     */
    constructor(
        eventTime: EventTime?,
        loadInfo: LoadInfo?,
        load: MediaLoad?,
        error: IOException?,
        wasCanceled: Boolean
    ) : this(22, load)

    /**
     * Kinds 5 and 6 take timed cues. Every other kind treats value as a player and attaches target
     * as its video surface.
     */
    override fun accept(value: Any?) {
        when (kind) {
            5 -> {
                val cues = value as TimedCues
                val writer = target as SubtitleWriter
                val startTime = cues.startTimeUs
                // Encodes the cues over their duration and pairs the bytes with the cue start
                // time.
                val bytes = L_2.D(cues.cues, cues.durationUs)
                val encoded = EncodedCues(bytes, startTime)
                // The encoded cues are always queued on the writer, even when they are not emitted
                // right away.
                writer.pending.add(encoded)
                val limit = writer.outputStartTimeUs
                // They are emitted at once when the writer's start limit holds that constant or
                // the cues start at or after it. For example, with a limit of 5,000,000 µs, cues
                // at 4,000,000 µs are only queued.
                if (limit == -9223372036854775807L || cues.startTimeUs >= limit) {
                    writer.emit(encoded)
                }
            }

            6 -> {
                val cues = value as TimedCues
                (target as Sink).put(cues)
            }

            else -> (value as SessionPlayer).setVideoSurface(target as Surface)
        }
    }

    override fun apply(input: Any?): Any? {
        return input as Item?
    }

    /**
     * Converts a time in microseconds to a sample index. Multiplying before dividing keeps
     * precision: 2,000,000 µs at 44,100 Hz gives 88,200, which is then clamped against bounds 0
     * and totalSamples - 1.
     */
    override fun toTarget(timeUs: Long): Long {
        val info = target as StreamInfo
        return Numbers.clamp(timeUs * info.sampleRate / 1000000L, 0L, info.totalSamples - 1L)
    }

    /**
     * Gives 1 when the codec's MIME type matches the format's type or its alternative type and the
     * codec also supports the format with the flag set to false. Otherwise it gives 0, so callers
     * can sort by it.
     */
    override fun score(candidate: Any?): Int {
        val codec = candidate as Codec
        val format = target as TrackFormat
        val mime = format.mimeType
        val codecMime = codec.mimeType
        return if ((codecMime.equals(mime) || codecMime.equals(Codecs.alternativeMimeType(format))) &&
            codec.supports(format, false)
        ) 1 else 0
    }

    /**
     * Passes the player to the target receiver; client is ignored.
     */
    override fun execute(player: SessionPlayer?, client: ClientInfo?) {
        (target as Receiver).accept(player)
    }

    override fun onClient(client: ClientInfo?) {
        (target as SessionHost).notifyClient(client)
    }

    /**
     * Reads the action stored in the holder at call time, so replacing the holder's value changes
     * which action gets the result.
     */
    override fun onResult(result: Any?) {
        ((target as ValueHolder).value as Action).invoke(result)
    }

    /**
     * Builds one TrackEntry per track of the group, in track order, each with the same target
     * selection params. support must have at least group.size entries, or indexing it throws.
     */
    override fun create(rendererIndex: Int, group: FormatGroup, support: IntArray): FixedCollection {
        val cursor = FixedList.cursor
        Checks.requireNonNegative(4, "initialCapacity")
        // The array starts at four slots and grows through Capacity.expand only when full. For
        // example, a group of six tracks grows it when the fifth entry is added.
        var elements = arrayOfNulls<Any>(4)
        var index = 0
        var count = 0
        while (index < group.size) {
            val trackSupport = support[index]
            val params = target as SelectionParams
            val entry = TrackEntry(rendererIndex, group, index, params, trackSupport)
            val needed = count + 1
            if (elements.size < needed) {
                elements = Arrays.copyOf(elements, Capacity.expand(elements.size, needed))
            } else if (false) {
                elements = elements.clone()
            }
            elements[count] = entry
            index++
            count++
        }
        // Only the first count slots hold entries, so the list is sized by count rather than by
        // the array length.
        return FixedList.of(count, elements)
    }

    /** Removes the first registered observer equal to [target]. */
    fun unregister() {
        // A null target removes the first null entry, if there is one.
        val observer = target as Observer?
        synchronized(Observers.lock) {
            // A new list is built and swapped in, rather than removing in place, so code holding
            // the old list never sees it change. The lock keeps other writers from swapping in a
            // list at the same time.
            val observers = Observers.all
            val remaining = ArrayList<Any?>(Sizes.sizeOf(observers))
            var removed = false
            for (item in observers) {
                var keep = true
                // Equality uses ==, so only the first equal observer goes and any duplicates after
                // it remain.
                if (!removed && item == observer) {
                    removed = true
                    keep = false
                }
                if (keep) {
                    remaining.add(item)
                }
            }
            Observers.all = remaining
        }
    }

    override fun handle(host: SessionHost, client: ClientInfo?, sequence: Int): Any? {
        val value = target
        when (kind) {
            // Kind 12 hands the target item list to the host, together with the client.
            12 -> return host.handleItems(client, value as FixedList)

            // Kind 14 runs the target task on the host's player and reports success with result
            // code 0. When the host is released, nothing runs and no result is sent, yet
            // Done.VALUE is still returned.
            14 -> {
                val done = Done.VALUE
                if (!host.isReleased()) {
                    val player = host.player
                    (value as PlayerTask).execute(player, client)
                    SessionStub.sendResult(client, sequence, ResultMaker(0))
                }
                return Done.VALUE
            }

            else -> {
                // Any other kind passes the target rating to the session callback, which must
                // return a non-null future.
                val session = host.session
                val resolved = host.resolveClient(client)
                val future = host.callback.onSetRating(session, resolved, value as UserRating)
                Diagnostics.checkNotNull(future, "Callback.onSetRating must return non-null future")
                return future
            }
        }
    }

    override fun invoke(listener: Any?) {
        when (kind) {
            17 -> (listener as PlayerListener).onCues(target as Captions)

            18 -> (listener as PlayerListener).onMediaMetadataChanged((target as PlayerState).info.metadata)

            19 -> (listener as PlayerListener).onMetadata(target as TrackMetadata)

            // Kind 21 adds the stored deltas to the event's coordinates.
            21 -> {
                val data = listener as EventData
                val x = data.x
                val deltas = target as Deltas
                data.x = x + deltas.deltaX
                data.y += deltas.deltaY
            }

            22 -> {
                val data = listener as EventData
                data.loadKind = (target as MediaLoad).kind
            }

            else -> {
                listener as EventData?
            }
        }
    }

    override fun run(impl: ControllerImpl) {
        when (kind) {
            // Kind 9 applies a connection result. A second result arriving after the binder has
            // been set is refused and the wrapper is released.
            9 -> {
                val binder = impl.binder
                val wrapper = impl.wrapper
                if (binder != null) {
                    Diagnostics.warn(
                        "MCImplBase",
                        "Cannot be notified about the connection result many times. Probably a bug or malicious app."
                    )
                    wrapper.release()
                } else {
                    val result = target as ConnectionResult
                    impl.binder = result.sessionBinder
                    impl.sessionCommands = result.sessionCommands
                    impl.commandsFromSession = result.commandsFromSession
                    impl.commandsFromPlayer = result.commandsFromPlayer
                    // The available commands are the intersection of the session and player
                    // command sets, and the layout is filtered against both session commands and
                    // that intersection.
                    val commands = ControllerImpl.intersect(impl.commandsFromSession, impl.commandsFromPlayer)
                    impl.availableCommands = commands
                    impl.mergedCommands = Layouts.filter(result.layout, impl.sessionCommands, commands)
                    impl.playerInfo = result.playerInfo
                    // If linking to the session binder's death fails, the wrapper is released and
                    // the method returns before the connected token is built or the wrapper is
                    // marked connected.
                    try {
                        val sessionBinder = result.sessionBinder.asBinder()
                        val recipient = impl.deathRecipient
                        sessionBinder.linkToDeath(recipient, 0)
                    } catch (e: RemoteException) {
                        wrapper.release()
                        return
                    }
                    // The connected token keeps the id and name of the original token, but takes
                    // its versions, binder and extras from the result.
                    val info = impl.sessionToken.info
                    impl.connectedToken = SessionToken(
                        info.id,
                        result.sessionVersion,
                        result.interfaceVersion,
                        info.name,
                        result.sessionBinder,
                        result.extras
                    )
                    // This must run on the wrapper handler's thread, and only once, because a
                    // second call would fail the connected check.
                    Diagnostics.checkState(Looper.myLooper() === wrapper.handler.looper)
                    Diagnostics.checkState(!wrapper.connected)
                    wrapper.connected = true
                    val watcher = wrapper.listener as ConnectionWatcher
                    watcher.ready = true
                    // Marking the watcher ready before reading pending lets a waiting request
                    // complete now instead of being dropped.
                    val pending = watcher.pending
                    if (pending != null) {
                        watcher.complete(pending)
                    }
                }
            }

            else -> {
                // Any other kind applies a position update only when connected with no pending
                // updates, when the update is strictly newer and when PositionInfos.matches
                // accepts it against the current position.
                if (impl.isConnected() && impl.pendingUpdates.isEmpty()) {
                    val current = impl.playerInfo.position
                    val currentTime = current.timestamp
                    val update = target as PlaybackPosition
                    if (currentTime < update.timestamp && PositionInfos.matches(update, current)) {
                        impl.playerInfo = impl.playerInfo.withPosition(update)
                    }
                }
            }
        }
    }

    /**
     * Derives the vsync duration from the display's refresh rate and sets the offset to 80 percent
     * of it. At 60 Hz this gives 16,666,666 ns and 13,333,332 ns; with no display, both fields get
     * the constant.
     */
    fun updateRefreshRate(display: Display?) {
        val r = target as FrameTiming
        val offset: Long
        if (display != null) {
            val defaultVsyncDuration = (1E09 / display.refreshRate).toLong()
            r.vsyncDurationNs = defaultVsyncDuration
            offset = defaultVsyncDuration * 80L / 100L
        } else {
            Diagnostics.log("VideoFrameReleaseHelper", "Unable to query display refresh rate")
            offset = -9223372036854775807L
            r.vsyncDurationNs = -9223372036854775807L
        }
        r.vsyncOffsetNs = offset
    }
}
