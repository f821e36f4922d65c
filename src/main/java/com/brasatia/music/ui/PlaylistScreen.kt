/*
 * Renders one playlist's page from state on the view model: a top bar, a header with cover and
 * source badge when a playlist is active, and then a loading hint, the song list or an empty hint.
 * Song rows read the model's current track, preparing flag and favorite level, and their callbacks
 * pass clicks back to the model, so the screen keeps no state of its own.
 */
package com.brasatia.music.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun PlaylistScreen(vm: MusicViewModel, onBack: () -> Unit) {
    // The active playlist may be null; the top bar then shows a fixed fallback title and the
    // header block below is skipped.
    val pl = vm.activePlaylist
    Column(
        Modifier.fillMaxSize().background(Palette.bg)
            .statusBarsPadding().navigationBarsPadding()
    ) {
        // Top bar: back button, playlist title and song count
        Row(
            Modifier.fillMaxWidth().padding(start = 8.dp, end = 6.dp, bottom = 20.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.Filled.ArrowBack, contentDescription = null, tint = Palette.textPrimary)
            }
            Column(Modifier.weight(1f)) {
                Text(pl?.name ?: "歌单", color = Palette.textPrimary, fontSize = 18.sp,
                    overflow = TextOverflow.Ellipsis, maxLines = 1)
                // Counts the songs actually loaded, so it can differ from the header's
                // pl.songCount, which comes from the playlist record.
                Text("${vm.playlistSongs.size} 首", color = Palette.textMuted, fontSize = 11.sp)
            }
        }
        if (pl != null) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically) {
                CoverBox(pl.cover, 92.dp, 12.dp)
                Spacer(Modifier.width(14.dp))
                Column(Modifier.weight(1f)) {
                    // A blank name falls back to a fixed placeholder; a null playlist never
                    // reaches this line.
                    Text(pl.name.ifBlank { "未知歌单" }, color = Palette.textPrimary,
                        fontSize = 16.sp, fontWeight = Bold,
                        overflow = TextOverflow.Ellipsis, maxLines = 2)
                    Spacer(Modifier.height(6.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        SourceBadge(pl.source, compact = true)
                        // The count shows only when positive, so a zero count leaves the badge
                        // alone.
                        if (pl.songCount > 0) {
                            Spacer(Modifier.width(8.dp))
                            Text("${pl.songCount} 首", color = Palette.textMuted, fontSize = 11.sp)
                        }
                    }
                }
            }
        }
        when {
            // Branches are checked in order, so the loading hint wins even while older songs are
            // still in the list.
            vm.playlistLoading -> CenterHint(loading = true, text = "加载歌单…")
            vm.playlistSongs.isNotEmpty() -> LazyColumn(
                contentPadding = PaddingValues(top = 4.dp, bottom = 12.dp)
            ) {
                // Joining source key and id keeps songs that share an id but come from different
                // sources as distinct items; id 42 from two sources gives two keys.
                items(vm.playlistSongs, key = { "${it.source.key}:${it.id}" }) { s ->
                    val isCur = vm.current?.let { c -> c.id == s.id && c.source == s.source } == true
                    SongRow(
                        song = s, active = isCur, loading = isCur && vm.preparing,
                        favLevel = vm.favLevel(s),
                        onClick = { vm.queue = vm.playlistSongs; vm.playSong(s, vm.playlistSongs) },
                        onToggleFav = { vm.toggleFavorite(s) },
                        onMore = { vm.openSongMenu(s) }
                    )
                }
            }
            else -> CenterHint(loading = false, text = "该歌单暂无可播放歌曲")
        }
    }
}
