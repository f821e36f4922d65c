/*
 * Works as a runner rather than a check: the test has no assertions, so it fails only on an error.
 * Everything happens in order: the server starts, the activity starts, the looper advances, and
 * then the screen's texts and pixels are read from whatever state that time produced.
 */
package com.brasatia.music

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import com.brasatia.music.standin.StandinServer
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The start: Robolectric is the app's host here. Starts the stand-in server and MainActivity (with the
 * intent URI in -Dlaunch.uri, if any), lets it run for -Dlaunch.seconds, prints the texts on screen and
 * saves a screenshot to target/launch.png. Run it with the command in README.md.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    /**
     * The empty rule opens no activity itself; it lets onAllNodes reach the Compose tree of the
     * activity built below.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun run() {
        StandinServer.start()
        val uri = System.getProperty("launch.uri").orEmpty()
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        // Without a URI the intent has no action, just as a plain launcher start.
        if (uri.isNotBlank()) intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(uri))
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // Each step advances 10 ms of looper time, so seconds are multiplied by 100: the default
        // 3.0 gives 300 steps, and 1.5 gives 150.
        val steps = (System.getProperty("launch.seconds")?.toDoubleOrNull() ?: 3.0) * 100
        repeat(steps.toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS)
            // The short real sleep gives background threads, such as network calls, time to post
            // results between looper steps.
            Thread.sleep(5)
        }
        // The always-true matcher over the unmerged tree collects every node, including those a
        // merged tree would fold into their parents.
        val texts = compose.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { node ->
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                    listOfNotNull(node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" "))
            }.filter { it.isNotBlank() }
        println("==== on screen ====")
        texts.forEach { println(it) }
        val view = activity.window.decorView
        // coerceAtLeast(1) keeps createBitmap from throwing when the decor view was never laid out
        // and reports a size of zero.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The relative path resolves against the JVM's working directory.
        val out = File("target/launch.png")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("==== screenshot: ${out.absolutePath} ====")
    }
}
