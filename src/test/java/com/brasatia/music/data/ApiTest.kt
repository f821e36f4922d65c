package com.brasatia.music.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.brasatia.music.standin.StandinServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()

    @Before fun server() { StandinServer.start(); StandinServer.reset() }

    @Test fun searchPagesThroughThePlatform() = runBlocking {
        val (first, more) = Api.search(MusicSource.QS, "练习曲", 1)
        assertEquals(20, first.size); assertTrue(more)
        val (second, more2) = Api.search(MusicSource.QS, "练习曲", 2)
        assertEquals(4, second.size); assertFalse(more2)
        assertTrue(Api.suggest(MusicSource.WY, "周杰伦").any { it.kind == "singer" && it.query == "周杰伦" })
    }

    @Test fun lyricsFallBackToNeteaseAndKeepKrcTranslations() = runBlocking {
        val qing = Song("7301000001", "晴天", "周杰伦", "", "", 6000, MusicSource.QS)
        Api.lyricCache.clear()
        StandinServer.stop() // the network is down: no lyrics now, and none kept for later
        assertTrue(Api.getLyric(qing).isEmpty())
        StandinServer.start()
        assertEquals("阳光落在旧书桌上", Api.getLyric(qing).first().text)
        // One text after several times (compact LRC) is a line at each time.
        assertEquals(listOf(1000L to "晴天", 5000L to "晴天"), Lyrics.parseLrc("[00:01.00][00:05.00]晴天").map { it.startMs to it.text })
        val kg = Api.kgLyric("9A3F0C1E02")
        assertTrue(kg.first().words.isNotEmpty())
        assertEquals("晨光洒在窗台上", kg.first().trans)
    }

    @Test fun encryptedStreamIsDecryptedOnTheDevice() = runBlocking {
        val song = Song("7301000002", "Morning Light", "Aurora Lane", "", "", 5000, MusicSource.QS)
        val info = Api.resolveStream(song, QualityTier.HIGH)
        assertTrue(info.encrypted)
        val enc = File(ctx.cacheDir, "enc"); val plain = File(ctx.cacheDir, "plain")
        Downloader.fetch(info.url, enc) { }
        assertFalse(String(enc.readBytes().copyOf(4)) == "RIFF")
        Downloader.decrypt(enc, plain, info.key)
        assertEquals("RIFF", String(plain.readBytes().copyOf(4)))
    }

    @Test fun brokenStreamReportsTheServerMessage() = runBlocking {
        StandinServer.brokenStreams += "wy:1901001"
        val e = runCatching { Api.resolveStream(Song("1901001", "晴天", "周杰伦", "", "", 0, MusicSource.WY), QualityTier.LOSSLESS) }
        assertEquals("暂无播放链接", e.exceptionOrNull()?.message)
    }

    @Test fun downloadWritesTagsIntoTheMusicFolder() = runBlocking {
        val song = Song("7301000004", "Summer Drive", "The Coastlines", "Summer", "https://api.qishui.com/cover/qs/7301000004.png", 6400, MusicSource.QS)
        val steps = mutableListOf<String>()
        val r = Downloader.download(ctx, song, QualityTier.LOSSLESS, TagWriter.Opts(roma = true)) { _, label -> steps += label }
        assertTrue(r.ok)
        val file = File(r.message)
        assertTrue(file.name.endsWith(".flac")); assertEquals("flac", TagWriter.containerOf(file))
        assertTrue(TagWriter.readLyrics(file).isNotBlank())
        assertEquals("保存中…", steps.last())
        // An M4A whose moov is over 16 MiB (a long audiobook) is left whole: the write fails.
        fun box(type: String, body: ByteArray) = java.nio.ByteBuffer.allocate(8 + body.size).putInt(8 + body.size).put(type.toByteArray()).put(body).array()
        val book = File(ctx.cacheDir, "book.m4a")
        book.writeBytes(box("ftyp", "M4A ".toByteArray() + ByteArray(4)) + box("moov", box("free", ByteArray(16 shl 20)) + box("trak", ByteArray(8))) + box("mdat", ByteArray(64)))
        val before = book.readBytes()
        assertFalse(TagWriter.write(book, "第一章", "", "", "", "", "", null, TagWriter.Opts()))
        assertTrue(before.contentEquals(book.readBytes()))
    }
}
