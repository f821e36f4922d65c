/*
 * Builds the music search page from state held on a MusicViewModel: a top bar with a back button
 * and a source picker, a single-line query field, a body area, and a mini player. The screen reads
 * and writes the model's query and calls its search, suggest, loadHot, loadMore and switchSource
 * methods, then picks what the body shows from the model's flags. On entry it focuses the field
 * and starts loading hot content. Typing drives suggestions, and the IME search action or a tapped
 * chip runs a full search. The helper composables below are pieces of this body and receive the
 * same model instance.
 */
package com.brasatia.music.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brasatia.music.data.MusicSource

/**
 * Shown before any search has been made. It draws the history chips only when history exists, then
 * the hot-list heading with an optional spinner, then the hot words, then either the hot songs or
 * a hint. For example, if hotWords and hotSongs are both empty, only the heading row is drawn.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun HotSection(model: MusicViewModel) {
    Column(modifier = Modifier.fillMaxSize()) {
        if (model.prefs.searchHistory.isNotEmpty()) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 20.dp, top = 14.dp, end = 12.dp, bottom = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("搜索历史", color = Palette.textSecondary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                // Clip comes before clickable so the ripple follows the rounded shape, and padding
                // comes after clickable so the padded area is part of the touch target.
                Text("清空", color = Palette.textMuted, fontSize = 11.sp,
                    modifier = Modifier.clip(RoundedCornerShape(12.dp)).clickable { model.prefs.clearSearchHistory() }.padding(horizontal = 10.dp, vertical = 4.dp))
            }
            FlowRow(
                modifier = Modifier.padding(horizontal = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(9.dp),
                verticalArrangement = Arrangement.spacedBy(9.dp)
            ) {
                // take(10) shows at most the first ten saved words, and returns all of them when
                // there are fewer. A tap assigns the word to query before calling search, so the
                // search uses that word.
                model.prefs.searchHistory.take(10).forEach { word ->
                    Row(
                        modifier = Modifier.clip(RoundedCornerShape(18.dp)).background(Palette.cardHigh)
                            .clickable { model.query = word; model.search() }
                            .padding(start = 12.dp, top = 7.dp, end = 8.dp, bottom = 7.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(word, color = Palette.textSecondary, fontSize = 12.5.sp)
                        Spacer(modifier = Modifier.width(4.dp))
                        // The cross has its own clickable inside the chip's clickable, so a tap on
                        // the 13dp icon removes that word instead of searching it.
                        Icon(
                            Icons.Filled.Clear,
                            contentDescription = "删除",
                            modifier = Modifier
                                .size(13.dp)
                                .clickable { model.prefs.removeSearchWord(word) },
                            tint = Palette.textMuted
                        )
                    }
                }
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 20.dp, top = 16.dp, end = 20.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // isNotBlank treats a whitespace-only hotTitle as missing, and the source's short name
            // with a fixed suffix is used instead.
            Text(
                if (model.hotTitle.isNotBlank()) model.hotTitle else "${model.source.short}热搜",
                color = Palette.textPrimary, fontSize = 14.5.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f)
            )
            if (model.hotLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(14.dp),
                    color = Palette.accent,
                    strokeWidth = 2.dp
                )
            }
        }

        if (model.hotWords.isNotEmpty()) HotWords(model)

        // Hot songs take priority over the hint. The hint appears only when there are words but no
        // songs and loading has finished, so it does not flash while hotLoading is true.
        if (model.hotSongs.isNotEmpty()) {
            Spacer(modifier = Modifier.height(6.dp))
            LazyColumn(contentPadding = PaddingValues(bottom = 12.dp)) {
                // Song ids are used as lazy-list keys, so they must be unique within hotSongs,
                // because a LazyColumn rejects duplicate keys.
                items(model.hotSongs, key = { it.id }) { SongRow(it, model) }
            }
        } else if (model.hotWords.isNotEmpty() && !model.hotLoading) {
            Spacer(modifier = Modifier.height(10.dp))
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                Text(
                    "点上方关键词开始搜索 · 当前平台暂无公开榜单",
                    color = Palette.textMuted, fontSize = 11.5.sp
                )
            }
        }
    }
}

/**
 * Draws up to twelve hot words as chips on the plain card colour. Tapping one takes the same
 * query-then-search path as a history chip, but these chips have no delete action.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun HotWords(model: MusicViewModel) {
    FlowRow(
        modifier = Modifier.padding(horizontal = 20.dp),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp)
    ) {
        model.hotWords.take(12).forEach { word ->
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(18.dp))
                    .background(Palette.card)
                    .clickable { model.query = word; model.search() }
                    .padding(horizontal = 14.dp, vertical = 8.dp)
            ) {
                Text(word, color = Palette.textSecondary, fontSize = 12.5.sp)
            }
        }
    }
}

/**
 * Lists the current results, then adds one trailing load-more row only while hasMore is true.
 * Results are keyed by id, so ids must stay unique across every page that is appended.
 */
@Composable
private fun ResultList(model: MusicViewModel) {
    LazyColumn(
        contentPadding = PaddingValues(top = 6.dp, bottom = 12.dp)
    ) {
        items(model.results, key = { it.id }) { SongRow(it, model) }
        if (model.hasMore) {
            item { LoadMoreRow(model) }
        }
    }
}

@Composable
fun SearchScreen(vm: MusicViewModel) {
    val focus = LocalFocusManager.current
    val requester = remember { FocusRequester() }
    // The Unit key means this effect runs once each time the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) {
        // requestFocus throws if the requester is not yet attached to a node. runCatching swallows
        // that error, so loadHot below still runs.
        runCatching { requester.requestFocus() }
        vm.loadHot()
    }

    // statusBarsPadding keeps the top bar below the system status bar.
    Column(modifier = Modifier.fillMaxSize().background(Palette.bg).statusBarsPadding()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 6.dp, top = 4.dp, end = 16.dp, bottom = 2.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = { vm.back() }) {
                Icon(Icons.Filled.ArrowBack, contentDescription = null)
            }
            Spacer(modifier = Modifier.width(2.dp))
            SourceMenu(vm)
            // The weighted spacer takes up the rest of the row, which keeps the back button and
            // source picker on the left.
            Spacer(modifier = Modifier.weight(1f))
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 8.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(Palette.card)
                .padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Filled.Search, contentDescription = null, modifier = Modifier.size(20.dp), tint = Palette.textMuted)
            Spacer(modifier = Modifier.width(10.dp))
            // Every edit stores the new text and then calls suggest, so suggestions follow each
            // keystroke. The search action clears focus first, which hides the keyboard, and then
            // searches the current query.
            BasicTextField(
                value = vm.query,
                onValueChange = { vm.query = it; vm.suggest() },
                modifier = Modifier.weight(1f).padding(vertical = 13.dp).focusRequester(requester),
                textStyle = TextStyle(
                    fontSize = 14.5.sp, color = Palette.textPrimary
                ),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { focus.clearFocus(); vm.search() }),
                singleLine = true,
                cursorBrush = SolidColor(Palette.accent),
                decorationBox = { inner ->
                    if (vm.query.isEmpty()) Text("搜索歌曲、歌手、专辑", color = Palette.textMuted, fontSize = 14.sp)
                    inner()
                }
            )
            // The clear icon exists only while there is text. Clearing also calls suggest, so the
            // suggestion state is updated for the empty query.
            if (vm.query.isNotEmpty()) {
                Icon(
                    Icons.Filled.Clear,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp).clickable { vm.query = ""; vm.suggest() },
                    tint = Palette.textMuted
                )
            }
        }
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // Branch order sets priority. An active search hides everything else. Suggestions come
            // next, but only while showSuggest is set and the query has non-blank text. Hot
            // content appears only before any search, and after a search with no results the empty
            // hint appears. For example, with query "abc", showSuggest true and ten results, the
            // suggestion list covers the results.
            when {
                vm.searching -> CenterHint(true, "正在搜索…")
                vm.showSuggest && vm.query.isNotBlank() -> SuggestList(vm)
                vm.results.isEmpty() && !vm.searched -> HotSection(vm)
                vm.results.isEmpty() -> CenterHint(false, "没有找到相关歌曲")
                else -> ResultList(vm)
            }
        }
        // The mini player sits outside the weighted box, so it stays pinned below the body in
        // every state.
        MiniPlayer(vm, onOpenPlayer = { vm.openPlayer() })
    }
}

/**
 * The open flag is local UI state remembered per composition. Picking an entry calls switchSource
 * and then closes the menu, and tapping outside closes it through onDismissRequest. Only the
 * sources in MusicSource.ONLINE are offered.
 */
@Composable
private fun SourceMenu(model: MusicViewModel) {
    var open by remember { mutableStateOf(false) }
    Box {
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(11.dp))
                .background(Palette.card)
                .clickable { open = true }
                .padding(horizontal = 12.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(model.source.label, color = Palette.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Spacer(modifier = Modifier.width(4.dp))
            Icon(Icons.Rounded.ExpandMore, contentDescription = null, modifier = Modifier.size(17.dp), tint = Palette.textMuted)
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            MusicSource.ONLINE.forEach { source ->
                DropdownMenuItem(text = { Text(source.label) }, onClick = {
                    model.switchSource(source)
                    open = false
                })
            }
        }
    }
}

/**
 * The spinner appears only while suggestions are loading and none are held, so earlier suggestions
 * stay visible during a refresh. Rows are keyed by their text, so two suggestions with the same
 * text would clash as lazy-list keys.
 */
@Composable
private fun SuggestList(model: MusicViewModel) {
    when {
        model.suggesting && model.suggestions.isEmpty() -> CenterHint(true, "联想中…")
        model.suggestions.isEmpty() -> CenterHint(false, "没有联想结果，回车直接搜索")
        else -> LazyColumn(
            contentPadding = PaddingValues(top = 4.dp, bottom = 12.dp)
        ) {
            items(model.suggestions, key = { it.text }) { SuggestRow(it, model) }
        }
    }
}

/** 结果列表末尾的「加载更多」：点按取下一页，加载中显示转圈。 */
@Composable
private fun LoadMoreRow(model: MusicViewModel) {
    // Turning the clickable off while loadingMore is true ignores repeated taps, so a second
    // loadMore cannot start before the current page finishes.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = !model.loadingMore) { model.loadMore() }
            .padding(vertical = 14.dp),
        contentAlignment = Alignment.Center
    ) {
        if (model.loadingMore) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = Palette.accent,
                strokeWidth = 2.dp
            )
        } else {
            Text("加载更多", color = Palette.textSecondary, fontSize = 12.5.sp)
        }
    }
}
