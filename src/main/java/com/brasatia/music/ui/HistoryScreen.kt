/*
 * Shows the play history kept in vm.prefs as a full-screen list under a header with a back button,
 * a title, a song count and a clear chip. When the history is empty, a centered hint replaces the
 * list. Each row is a SongRow. Tapping it makes the whole history the view model's queue and plays
 * that song from it. Favorite and menu taps go to the view model.
 */
package com.brasatia.music.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun HistoryScreen(vm: MusicViewModel, onBack: () -> Unit) {
    // Read once per composition and used for the count, the empty checks, the list items and the
    // play queue, so all of these agree within one composition.
    val history = vm.prefs.playHistory
    Column(
        Modifier.fillMaxSize().background(Palette.bg, RectangleShape).statusBarsPadding().navigationBarsPadding(),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 8.dp, top = 6.dp, end = 16.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = Palette.textPrimary)
            }
            Column(Modifier.weight(1f)) {
                Text("播放历史", color = Palette.textPrimary, fontSize = 18.sp)
                Text("${history.size} 首", color = Palette.textMuted, fontSize = 11.sp)
            }
            // The clear chip is shown only when there is something to clear.
            if (history.isNotEmpty()) {
                // The clip comes before the background and clickable, so the fill and the touch
                // ripple take the rounded shape. The padding comes after clickable, so the padded
                // area is also tappable.
                Row(
                    Modifier
                        .clip(RoundedCornerShape(16.dp))
                        .background(Palette.cardHigh, RectangleShape)
                        .clickable { vm.prefs.clearPlayHistory() }
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Outlined.Delete, null, Modifier.size(14.dp), tint = Palette.textSecondary)
                    Spacer(Modifier.width(5.dp))
                    Text("清空", color = Palette.textSecondary, fontSize = 11.5.sp)
                }
            }
        }
        if (history.isEmpty()) {
            CenterHint(false, "还没有播放记录")
        } else {
            LazyColumn(
                contentPadding = PaddingValues(top = 4.dp, bottom = 12.dp),
            ) {
                // The key pairs the source key with the id, so songs with the same id from two
                // sources stay distinct. LazyColumn needs unique keys, so the history must not
                // hold the same source and id pair twice.
                items(
                    history,
                    key = { s -> s.source.key to s.id },
                ) { s ->
                    val cur = vm.current?.id == s.id && vm.current?.source == s.source
                    // A row counts as current only when both id and source match vm.current. For
                    // example, the same id from another source is not highlighted. The preparing
                    // flag is passed only for the current row.
                    SongRow(
                        s,
                        cur,
                        cur && vm.preparing,
                        vm.favLevel(s),
                        {
                            // The queue is set to the full history before playback, and the same
                            // list is handed to playSong.
                            vm.queue = history
                            vm.playSong(s, history)
                        },
                        { vm.toggleFavorite(s) },
                        { vm.openSongMenu(s) },
                    )
                }
            }
        }
    }
}
