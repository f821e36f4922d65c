/*
 * Shows the saved download records from vm.prefs.downloadHistory as a full-screen list under a
 * header with a back button, a count and a clear action. The header and the body both read the
 * same list value, so within one composition the count, the clear button's visibility and the rows
 * always agree. With no records the body is a centered hint; otherwise each record becomes one row
 * with its cover, its song name and a single metadata line.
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
import androidx.compose.foundation.layout.height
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
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/*
 * 下载记录页。
 */
@Composable
fun DownloadHistoryScreen(vm: MusicViewModel, onBack: () -> Unit) {
    // Read once per composition, so the count, the isNotEmpty check and the LazyColumn items all
    // use this same snapshot.
    val list = vm.prefs.downloadHistory
    // remember keeps one formatter across recompositions instead of building one for every row;
    // the pattern gives a two-digit month-day and a 24-hour hour:minute, with no year.
    val fmt = remember { SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()) }
    Column(
        Modifier.fillMaxSize().background(Palette.bg)
            .statusBarsPadding().navigationBarsPadding()
    ) {
        Row(
            Modifier.fillMaxWidth().padding(start = 8.dp, top = 6.dp, end = 16.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) {
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = null,
                    tint = Palette.textPrimary
                )
            }
            // weight(1f) takes all leftover width, which pushes the clear chip to the right edge
            // of the header.
            Column(Modifier.weight(1f)) {
                Text("下载历史", color = Palette.textPrimary, fontSize = 18.sp)
                // The count is list.size, so three records show as "3 首".
                Text("${list.size} 首", color = Palette.textMuted, fontSize = 11.sp)
            }
            // The clear chip is composed only when there is something to clear.
            if (list.isNotEmpty()) {
                // clip comes before background and clickable so the fill and the ripple follow the
                // rounded shape; padding comes after clickable, so the padded area is also
                // touchable.
                Row(
                    Modifier.clip(RoundedCornerShape(16.dp))
                        .background(Palette.cardHigh)
                        .clickable { vm.prefs.clearDownloadHistory() }
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        Icons.Default.Delete,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = Palette.textSecondary
                    )
                    Spacer(Modifier.width(5.dp)); Text(
                    "清空", color = Palette.textSecondary, fontSize = 11.5.sp
                )
                }
            }
        }
        if (list.isEmpty()) CenterHint(false, "还没有下载记录")
        else LazyColumn(
            contentPadding = PaddingValues(
                top = 4.dp,
                bottom = 12.dp
            )
        ) {
            // Keys join the source key, song id and timestamp as strings, so the same song
            // downloaded at two different times gets two distinct keys; LazyColumn requires every
            // key to be unique, so records must differ in at least one of these fields.
            items(
                list, key = { it.song.source.key + it.song.id + it.timeMs },
            ) { r ->
                Row(
                    Modifier.fillMaxWidth()
                        .padding(start = 20.dp, top = 9.dp, end = 16.dp, bottom = 9.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    CoverBox(r.song.cover, 46.dp)
                    Spacer(Modifier.width(12.dp))
                    // The weighted column limits the text width, which lets maxLines and Ellipsis
                    // trim long titles instead of pushing the row past the screen.
                    Column(Modifier.weight(1f)) {
                        Text(
                            r.song.name.ifBlank { "未知歌曲" },
                            color = Palette.textPrimary,
                            fontSize = 14.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Spacer(Modifier.height(3.dp))
                        Text(
                            listOf(r.song.artist, r.qualityLabel, fmt.format(Date(r.timeMs)))
                                .filter { it.isNotBlank() }
                                .joinToString(" · "),
                            color = Palette.textMuted, fontSize = 11.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
    }
}
