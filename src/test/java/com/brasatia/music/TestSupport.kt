package com.brasatia.music

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.brasatia.music.data.Api
import com.brasatia.music.data.Prefs
import com.brasatia.music.standin.StandinServer
import com.brasatia.music.ui.MusicViewModel
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.util.concurrent.TimeUnit

/**
 * Starts the stand-in server (once per JVM) and clears its state before each test; closes the
 * activities a test started, so that no two apps share the process (Palette is process-wide).
 */
class StandinRule : ExternalResource() {
    override fun before() {
        StandinServer.start()
        StandinServer.reset()
        if (!warm) {
            // The first TLS handshake of a JVM is slow; let it happen here, not inside the app's timeouts.
            kotlinx.coroutines.runBlocking { Api.get("${Api.BASE}/update.php?platform=android&ver=53") }
            warm = true
        }
    }

    override fun after() {
        launched.forEach { runCatching { it.pause().stop().destroy() } }
        launched.clear()
        // Robolectric drops what is left on the main looper after a test; Compose's dispatcher must
        // finish its posted work first, or it never posts again and the next test's UI stays still.
        settle(500)
    }
}

private val launched = mutableListOf<ActivityController<MainActivity>>()
private var warm = false

val app: Application get() = ApplicationProvider.getApplicationContext()

/** Lets the app run for [ms] of looper time, with real time for the network threads. */
@OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
fun settle(ms: Long = 200) {
    repeat((ms / 10).toInt().coerceAtLeast(1)) {
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS)
        // Compose measures in the draw pass, which this host's software windows never run.
        composeRoots().forEach { if (it.hasPendingMeasureOrLayout) it.measureAndLayoutForTest() }
        Thread.sleep(5)
    }
}

/** Steps the app until [cond] holds; fails after [timeoutMs] of real time. */
fun until(timeoutMs: Long = 30_000, what: String = "condition", cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        settle(200)
    }
}

/**
 * Starts MainActivity as the launcher would, with [intent] if given. This version's release notes
 * count as seen unless [notesSeen] is false; [prepare] sets stored choices before the start.
 */
fun launch(intent: Intent? = null, notesSeen: Boolean = true, prepare: (Prefs) -> Unit = {}): ActivityController<MainActivity> {
    // AndroidX keeps the first Application it sees in a static factory; each test has a new one.
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    Prefs(app).apply { if (notesSeen) markNotesSeen(53); prepare(this) }
    return Robolectric.buildActivity(MainActivity::class.java, intent ?: Intent(app, MainActivity::class.java)).setup()
        .also { launched += it }
}

/** The intent another app sends to open [uri] in the app. */
fun view(uri: String) = Intent(Intent.ACTION_VIEW, android.net.Uri.parse(uri), app, MainActivity::class.java)

/** Signs the stand-in's demo account in, as the login screen does with the captcha the stand-in prints. */
fun signIn(prefs: Prefs) = kotlinx.coroutines.runBlocking {
    com.brasatia.music.data.AccountApi.captcha("login")
    val (token, user) = com.brasatia.music.data.AccountApi.login("demo", "demo1234", StandinServer.lastCaptcha())
    prefs.saveSession(token, user)
}

/** The activity's own view model (the instance `by viewModels()` gives it). */
val MainActivity.vm: MusicViewModel get() = ViewModelProvider(this)[MusicViewModel::class.java]

/** Every window's root view: the activity, dialogs and sheets. */
@Suppress("UNCHECKED_CAST")
private fun rootViews(): List<View> {
    val wmg = Class.forName("android.view.WindowManagerGlobal")
    val global = wmg.getMethod("getInstance").invoke(null)
    return ArrayList(wmg.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>)
}

/** The semantics nodes on screen, read without waiting for Compose to idle (animations run on). */
fun MainActivity.nodes(): List<SemanticsNode> =
    composeRoots().flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false) }

private fun composeRoots(): List<ViewRootForTest> {
    val roots = mutableListOf<ViewRootForTest>()
    fun walk(v: View) {
        if (v is ViewRootForTest) roots += v
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    rootViews().forEach(::walk)
    return roots
}

private fun SemanticsNode.texts(): List<String> =
    config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        config.getOrNull(SemanticsProperties.EditableText)?.let { listOf(it.text) }.orEmpty() +
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

/** Every text and content description on screen. */
fun MainActivity.texts(): List<String> = nodes().flatMap { it.texts() }

fun MainActivity.shows(text: String, substring: Boolean = false): Boolean =
    texts().any { if (substring) it.contains(text) else it == text }

/** Waits until [text] is on screen. */
fun MainActivity.await(text: String, substring: Boolean = false, timeoutMs: Long = 30_000) =
    try {
        until(timeoutMs, "\"$text\" on screen") { shows(text, substring) }
    } catch (e: IllegalStateException) {
        throw IllegalStateException("${e.message}; on screen: ${texts()}")
    }

private fun MainActivity.find(text: String, substring: Boolean, first: Boolean = false): SemanticsNode =
    nodes().let { if (first) it else it.asReversed() }.firstOrNull { n -> n.texts().any { if (substring) it.contains(text) else it == text } }
        ?: error("\"$text\" is not on screen: ${texts()}")

/** Taps the (innermost) clickable element that holds [text] (the last one, or the [first]), as a finger would. */
fun MainActivity.tap(text: String, substring: Boolean = false, first: Boolean = false) = click(find(text, substring, first), text)

private fun click(node: SemanticsNode, text: String) {
    var n: SemanticsNode? = node
    while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
    checkNotNull(n) { "\"$text\" is not clickable" }.config[SemanticsActions.OnClick].action!!.invoke()
    settle()
}

/** Taps [text] (a button or its description) inside the nearest element that also shows [row], e.g. a song's row. */
fun MainActivity.tapIn(row: String, text: String) {
    fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }
    var n: SemanticsNode? = find(row, substring = false)
    while (n != null) {
        n.all().firstOrNull { text in it.texts() }?.let { return click(it, text) }
        n = n.parent
    }
    error("no \"$text\" near \"$row\"")
}

/** Types [value] into the text field that shows [label] (its text, placeholder or description). */
fun MainActivity.type(label: String, value: String) {
    var n: SemanticsNode? = find(label, substring = false)
    while (n != null && n.config.getOrNull(SemanticsActions.SetText) == null) n = n.parent
    checkNotNull(n) { "\"$label\" is not a text field" }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
    settle()
}

/** Scrolls the topmost list (or, [horizontal], pager) on screen until [text] shows, as a swipe would. */
fun MainActivity.scrollTo(text: String, horizontal: Boolean = false) {
    repeat(20) {
        if (shows(text)) return
        val axis = if (horizontal) SemanticsProperties.HorizontalScrollAxisRange else SemanticsProperties.VerticalScrollAxisRange
        val n = nodes().last { it.config.getOrNull(SemanticsActions.ScrollBy) != null && it.config.getOrNull(axis) != null }
        val step = if (horizontal) n.size.width.toFloat() to 0f else 0f to n.size.height / 2f
        n.config[SemanticsActions.ScrollBy].action!!.invoke(step.first, step.second)
        settle()
    }
    error("\"$text\" did not scroll into view: ${texts()}")
}
