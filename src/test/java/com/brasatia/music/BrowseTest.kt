package com.brasatia.music

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import com.brasatia.music.data.MusicSource
import com.brasatia.music.data.PlayMode
import com.brasatia.music.data.Prefs
import com.brasatia.music.ui.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Presses the keyboard's search key on the search field (its IME action). */
private fun MainActivity.pressSearchKey() {
    nodes().last { it.config.getOrNull(SemanticsActions.OnImeAction) != null }
        .config[SemanticsActions.OnImeAction].action!!.invoke()
    settle()
}

@RunWith(RobolectricTestRunner::class)
class BrowseTest {
    @get:Rule val standin = StandinRule()

    @Test fun searchOnAChosenSourceLoadsMorePagesAndRemembersTheWord() {
        val first = launch()
        val a = first.get()
        a.tap("搜索歌曲、歌手、专辑")
        a.type("搜索歌曲、歌手、专辑", "  ")
        a.pressSearchKey() // a blank query starts nothing
        assertFalse(a.vm.searched || a.shows("正在搜索…"))
        assertTrue(a.vm.prefs.searchHistory.isEmpty())
        a.vm.switchSource(MusicSource.QS) // the source menu's 汽水音乐 (its pop-up never settles under this host)
        a.type("  ", "练习曲") // the field still holds the two spaces
        a.pressSearchKey()
        a.await("练习曲 1")
        assertEquals(20, a.vm.results.size)
        a.scrollTo("加载更多")
        a.tap("加载更多")
        until(what = "the second page") { a.vm.results.size == 24 }
        a.scrollTo("练习曲 24")
        assertFalse(a.shows("加载更多"))
        first.pause().stop().destroy()
        val b = launch().get() // the next start offers the word again
        b.tap("搜索歌曲、歌手、专辑")
        b.await("搜索历史")
        b.tap("练习曲", first = true) // the history chip (汽水's hot words list 练习曲 after it)
        b.await("练习曲 1")
    }

    @Test fun typingShowsSuggestionsAndATappedOneSearchesIt() {
        val a = launch().get()
        a.tap("搜索歌曲、歌手、专辑")
        a.type("搜索歌曲、歌手、专辑", "周杰伦")
        a.await("稻香 - 周杰伦")
        assertTrue(a.shows("晴天 - 周杰伦") && a.shows("歌手")) // song rows and the singer row's tag
        a.tap("稻香 - 周杰伦")
        until(what = "the search") { a.vm.results.map { it.name } == listOf("稻香") }
        assertEquals("稻香 周杰伦", a.vm.query)
        assertFalse(a.shows("晴天 - 周杰伦"))
        a.type("稻香 周杰伦", "zzz")
        a.await("没有联想结果，回车直接搜索")
    }

    @Test fun searchScreenShowsEachSourcesHotWordsAndSongs() {
        val a = launch().get()
        a.tap("搜索歌曲、歌手、专辑")
        a.await("City Nights") // a hot word of 网易云
        a.scrollTo("月野ユキ · 春の記憶") // the row of the hot song さくら通り
        assertTrue(a.shows("网易云热搜"))
        a.vm.switchSource(MusicSource.KG) // the source menu's 酷狗音乐
        a.await("Electric Dreams")
        assertTrue(a.shows("酷狗热搜"))
        a.scrollTo("罗拉乐队 · 小城") // the row of the hot song 小城的夏天
        a.tap("小城的夏天", first = true) // the hot word, not the song row below it
        until(what = "the search") { a.vm.searched && a.vm.results.map { it.name } == listOf("小城的夏天") }
        assertFalse(a.shows("酷狗热搜"))
    }

    @Test fun homeShowsEachPlatformsPlaylistsAndOpensOne() {
        val a = launch().get()
        a.await("汽水热搜") // 汽水 recommends its hot songs
        a.vm.setHomePlatform(MusicSource.WY) // the platform menu's 网易云 (its pop-up never settles under this host)
        a.await("清晨咖啡馆")
        assertTrue(a.shows("网易云 · 推荐歌单") && a.shows("晴天里的周杰伦"))
        a.tap("清晨咖啡馆")
        a.await("海边的风")
        assertEquals(Screen.PLAYLIST, a.vm.screen)
        assertEquals(listOf("Morning Light", "City Nights", "海边的风"), a.vm.playlistSongs.map { it.name })
        @Suppress("DEPRECATION") a.onBackPressed()
        until(what = "the playlist screen to close") { !a.shows("海边的风") }
        a.vm.setHomePlatform(MusicSource.KG)
        a.await("欧美晨间")
        a.tap("欧美晨间")
        a.await("Electric Dreams")
    }

    @Test fun aSearchResultPlaysInTheMiniPlayerWithItsQueueInsertNextAndPlayMode() {
        val a = launch { it.updateAutoNext(false) }.get()
        a.tap("搜索歌曲、歌手、专辑")
        a.type("搜索歌曲、歌手、专辑", "周杰伦")
        a.pressSearchKey()
        a.await("七里香")
        a.tap("晴天") // the first result (the home screen below lists 汽水's 晴天 earlier in the tree)
        until(what = "playback") { !a.vm.preparing && a.vm.position > 0 }
        assertTrue(a.shows("周杰伦 · 网易云", substring = true)) // the mini player's line
        a.tap("更多操作") // the last result row's menu: 七里香
        assertEquals("七里香", a.vm.menuSong?.name)
        a.tap("下一首播放")
        until(what = "the toast") { ShadowToast.getTextOfLatestToast() == "已添加到下一首播放" }
        a.tap("播放队列")
        a.await("当前播放")
        assertTrue(a.shows("3 首"))
        a.texts().let { assertTrue(it.lastIndexOf("七里香") < it.lastIndexOf("稻香")) } // the results list 稻香 first
        a.tap("关闭")
        a.tap("晴天") // the mini player opens the player
        a.tap("播放设置")
        a.tap("顺序播放")
        a.await("单曲循环")
        assertEquals(PlayMode.SINGLE, Prefs(app).playMode())
    }

    @Test fun historyListsPlayedSongsUntilCleared() {
        val a = launch { it.updateAutoNext(false) }.get()
        a.await("汽水泡泡")
        a.tap("晴天") // the first of the home screen's hot songs
        until(what = "晴天 in the history") { a.vm.prefs.playHistory.size == 1 }
        a.tap("下一首") // the mini player
        until(what = "the next song in the history") { a.vm.prefs.playHistory.size == 2 }
        a.tap("历史")
        a.await("播放历史")
        assertTrue(a.shows("2 首"))
        assertEquals(listOf("Morning Light", "晴天"), a.vm.prefs.playHistory.map { it.name })
        a.tap("清空")
        a.await("还没有播放记录")
        assertTrue(Prefs(app).playHistory.isEmpty())
    }
}
