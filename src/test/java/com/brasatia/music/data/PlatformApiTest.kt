package com.brasatia.music.data

import com.brasatia.music.standin.StandinServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlatformApiTest {
    @Before fun server() { StandinServer.start(); StandinServer.reset() }

    @Test fun pastedCookiesAreNormalizedMergedAndPatched() {
        assertEquals("MUSIC_U=abc; __csrf=1", PlatformApi.normalizeCookie("Cookie: MUSIC_U=abc; __csrf=1\n"))
        assertEquals("uin=o1; qm_keyst=k", PlatformApi.normalizeCookie("""[{"name":"uin","value":"o1"},{"name":"qm_keyst","value":"k"}]"""))
        assertEquals("a=1; b=2", PlatformApi.normalizeCookie("""{"a":"1","b":"2","c":""}"""))
        assertEquals("a=3; b=2; c=4", PlatformApi.mergeCookies(listOf("a=1; b=2", "a=3; b=", "c=4")))
        val kg = PlatformApi.kgCreds(PlatformApi.patchKgCookie("KuGoo=KugooID=20001&t=tok&NickName=x; kg_mid=m1"))
        assertEquals(PlatformApi.KgCreds("20001", "tok", "m1", ""), kg)
        assertTrue(kg.complete)
    }

    @Test fun eachPlatformIsKnownByItsLoginFields() {
        val cases = mapOf(
            MusicSource.WY to "MUSIC_U=x; __csrf=y",
            MusicSource.KG to "KugooID=1; token=t",
            MusicSource.QQ to "uin=o0123; qm_keyst=k",
            MusicSource.QS to "sessionid=s",
        )
        for ((src, ck) in cases) {
            assertEquals(src, PlatformApi.detectSource(ck))
            assertTrue(src.key, PlatformApi.looksValid(src, ck))
        }
        assertFalse(PlatformApi.looksValid(MusicSource.KG, "KugooID=1"))
        assertFalse(PlatformApi.looksValid(MusicSource.QQ, "uin=o0123"))
        assertEquals("123", PlatformApi.qqUin("uin=o0123"))
        assertNull(PlatformApi.detectSource("foo=bar"))
    }

    @Test fun qqFavouriteFoldersPutMyLikesFirst() = runBlocking {
        assertEquals(listOf(201L, 1L, 5L), PlatformApi.qqFavDirs(StandinServer.webCookie("qq"))!!.map { it.dirId })
        assertNull(PlatformApi.qqFavDirs("uin=o1"))
    }

    @Test fun kugouPlaylistsDropDeletedEntriesAndFillCovers() = runBlocking {
        val lists = PlatformApi.kgUserPlaylists(StandinServer.webCookie("kg"))!!
        assertEquals(listOf("我喜欢", "默认收藏"), lists.map { it.name })
        assertTrue(lists.first().isLiked)
        assertTrue(lists.all { it.cover.isNotBlank() })
        assertNull(PlatformApi.kgUserPlaylists("KugooID=20001; token=expired"))
    }

    @Test fun likesNeedALiveCookie() = runBlocking {
        val wy = StandinServer.webCookie("wy")
        assertTrue(PlatformApi.wySetLike(wy, "1901004", true))
        assertTrue(PlatformApi.wyLikedSongs(wy, PlatformApi.wyProfile(wy)!!.first!!).any { it.id == "1901004" })
        assertFalse(PlatformApi.wySetLike("MUSIC_U=stale", "1901004", true))
        val song = Song("9A3F0C1E03", "小城的夏天", "罗拉乐队", "", "", 0, MusicSource.KG)
        val expired = PlatformApi.kgSetLike("KugooID=20001; token=stale", song, true)
        assertTrue(expired.expired); assertFalse(expired.ok)
        assertTrue(PlatformApi.kgSetLike(StandinServer.webCookie("kg"), song, true).ok)
    }
}
