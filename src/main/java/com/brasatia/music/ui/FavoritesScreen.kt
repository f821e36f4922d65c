/*
 * Shows the signed-in user's favorite songs from MusicViewModel, with a row of per-source filter
 * chips above the list. On first composition it requests favorites only if none are held yet. The
 * chosen source is screen-local state: chips set it, and the header subtitle, the chip highlight,
 * the empty-state hints and the list all read it. Tapping a song makes the currently shown,
 * possibly filtered, list the view model's queue and then plays from it.
 */
package com.brasatia.music.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brasatia.music.data.MusicSource

@Composable
fun FavoritesScreen(vm: MusicViewModel, onBack: () -> Unit) {
    // Keyed on Unit, so it runs once each time the screen enters composition; a list already held
    // is not refetched here.
    LaunchedEffect(Unit) { if (vm.favorites.isEmpty()) vm.refreshFavorites() }
    // Favorites can span all platforms; let the user narrow by source.
    var filter by remember { mutableStateOf<MusicSource?>(null) }
    // Example: three favorites from one source and one from another give a map of 3 and 1; sources
    // with no favorites are absent, not zero, so lookups below default to 0.
    val counts = remember(vm.favorites) { vm.favorites.groupingBy { it.source }.eachCount() }
    // Recomputed only when the favorites key or the filter compares unequal to the previous one,
    // so unrelated recompositions reuse the same list.
    val shown = remember(vm.favorites, filter) {
        if (filter == null) vm.favorites else vm.favorites.filter { it.source == filter }
    }
    Column(Modifier.fillMaxSize().background(Palette.bg).statusBarsPadding().navigationBarsPadding()) {
        Row(
            Modifier.fillMaxWidth().padding(start = 8.dp, top = 6.dp, end = 20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.Default.ArrowBack, contentDescription = null, tint = Palette.textPrimary)
            }
            Column(Modifier.weight(1f)) {
                Text("我的收藏", color = Palette.textPrimary, fontSize = 18.sp)
                // With a filter, the subtitle shows the filtered count plus the source's label;
                // without one, it shows only the total.
                Text(filter?.let { "${shown.size} 首 · ${it.label}" } ?: "${vm.favorites.size} 首",
                    color = Palette.textMuted, fontSize = 11.sp)
            }
        }
        // Per-platform filter chips with a count each; only shows platforms that have favorites.
        if (vm.favorites.isNotEmpty()) {
            LazyRow(
                Modifier.fillMaxWidth().padding(top = 4.dp, bottom = 6.dp),
                contentPadding = PaddingValues(horizontal = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                item {
                    // The all chip is selected exactly when no filter is set, and its count is the
                    // unfiltered total.
                    FilterChip("全部", vm.favorites.size, filter == null, Palette.accent,
                        onClick = remember { { filter = null } })
                }
                // Chips follow enum declaration order, not favorites order, and a source is kept
                // only if its count is above zero.
                val sources = MusicSource.entries.filter { (counts[it] ?: 0) > 0 }
                // Tapping the chip that is already selected clears the filter, so each source chip
                // toggles.
                items(sources) { src ->
                    FilterChip("${src.short} ${src.key}", counts[src] ?: 0, filter == src, src.tint,
                        onClick = remember(src) { { filter = if (filter == src) null else src } })
                }
            }
        }
        when {
            // Order matters: signed-out wins first, and the spinner appears only while loading
            // with nothing held, so a refresh over an existing list keeps it visible; the last
            // hint covers a filter that matches no songs.
            vm.user == null -> CenterHint(false, "登录后查看收藏")
            vm.favLoading && vm.favorites.isEmpty() -> CenterHint(true, "加载收藏…")
            vm.favorites.isEmpty() -> CenterHint(false, "还没有收藏，去搜一首吧")
            shown.isEmpty() -> CenterHint(false, "这个平台还没有收藏")
            else -> {
                LazyColumn(contentPadding = PaddingValues(top = 4.dp, bottom = 12.dp)) {
                    // Key joins the source key and id, so equal ids from different sources still
                    // get distinct item keys.
                    items(shown, key = { it.source.key + "|" + it.id }) { song ->
                        val isCurrent = vm.current?.id == song.id && vm.current?.source == song.source
                        // The preparing flag reaches a row only when that row is the current song.
                        SongRow(song, isCurrent, isCurrent && vm.preparing, vm.favLevel(song),
                            onClick = { vm.queue = shown; vm.playSong(song, shown) },
                            onToggleFav = { vm.toggleFavorite(song) },
                            onMore = { vm.openSongMenu(song) },
                        )
                    }
                }
            }
        }
        if (vm.user != null) {
            Row(
                Modifier.fillMaxWidth()
                    .clickable { vm.logout() }
                    .padding(horizontal = 20.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) { Text("退出登录", color = Palette.textMuted, fontSize = 12.sp) }
        }
    }
}

@Composable
private fun FilterChip(text: String, count: Int, selected: Boolean, color: Color, onClick: () -> Unit) {
    // A selected chip gets a 20% alpha tint of its own color as background; an unselected one uses
    // the plain card color.
    val bg = if (selected) color.copy(alpha = 0.20f) else Palette.card
    Row(
        Modifier
            .clip(RoundedCornerShape(18.dp))
            .background(bg)
            .clickable(onClick = onClick)
            .padding(horizontal = 13.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text, color = color.takeIf { selected } ?: Palette.textSecondary,
            fontSize = 12.5.sp, fontWeight = FontWeight.Bold.takeIf { selected } ?: FontWeight.Medium)
        Spacer(Modifier.width(5.dp))
        // When selected, the count uses the chip color at 80% alpha; otherwise takeIf yields null
        // and the muted palette color is used.
        Text("$count", color = color.takeIf { selected }?.copy(alpha = 0.8f) ?: Palette.textMuted,
            fontSize = 10.5.sp)
    }
}
