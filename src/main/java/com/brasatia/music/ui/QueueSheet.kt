/*
 * Shows the playback queue as a bottom sheet inside a full-screen dialog. It reads the queue and
 * the current song from the MusicViewModel, sends row taps to playQueueItem and remove taps to
 * removeFromQueue. Songs are matched to the current one by both id and source. When the sheet
 * opens, the list scrolls so the current song sits two rows below the top. Tapping the dimmed
 * backdrop, the close button or back, or picking a song, calls onDismiss.
 */
package com.brasatia.music.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy
import com.brasatia.music.data.Song

/**
 * 播放队列弹窗(底部面板样式):
 *   - 标题行 + 歌曲数提示
 *   - 列表项:序号 / 当前播放高亮 / 歌名 + 歌手 + 来源徽章
 *   - 非当前项末尾显示移除按钮
 *   - 点击列表项可跳到该项继续播放
 */
@Composable
internal fun QueueDialog(vm: MusicViewModel, onDismiss: () -> Unit) {
    /** 队列为空时退回到只含当前歌曲的列表 */
    val queue: List<Song> = vm.queue.ifEmpty {
        // With an empty queue and no current song the list is empty, the header reads "0 首" and no
        // scroll happens.
        vm.current?.let { listOf(it) } ?: emptyList()
    }
    val current = vm.current
    val listState = rememberLazyListState()

    // 打开时滚到当前项附近
    LaunchedEffect(Unit) {
        // The result is -1 when no row matches the current song.
        val idx = queue.indexOfFirst { it.id == current?.id && it.source == current?.source }
        // For example, idx 10 scrolls to item 8, leaving two earlier songs visible above the
        // current one. For idx 0 to 2, or -1, the current row is already near the top, so no
        // scroll is made. The effect is keyed on Unit, so it runs once per opening and not when
        // the queue changes. runCatching catches any exception from the scroll, including
        // cancellation.
        if (idx > 2) runCatching { listState.animateScrollToItem(idx - 2) }
    }

    // usePlatformDefaultWidth is false so the dialog content can span the whole window, which lets
    // the backdrop Box cover the full screen.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = true,
            securePolicy = SecureFlagPolicy.Inherit,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = true,
        ),
    ) {
        // This box is the dimmed backdrop: a click anywhere outside the sheet dismisses.
        // BottomCenter pins the sheet to the bottom edge.
        Box(
            Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.45f))
                .clickable(onClick = onDismiss),
            contentAlignment = Alignment.BottomCenter,
        ) {
            // clip comes before background so the sheet's fill follows the rounded top corners.
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp, bottomEnd = 0.dp, bottomStart = 0.dp))
                    .background(Palette.bgElevated)
                    // 吞掉面板内的点击,避免触发遮罩的关闭
                    .clickable(enabled = false, onClick = {})
                    .navigationBarsPadding()
                    .padding(bottom = 8.dp)
            ) {
                Row(
                    Modifier.fillMaxWidth().padding(start = 20.dp, top = 16.dp, end = 8.dp, bottom = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("当前播放", color = Palette.textPrimary,
                        fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.width(8.dp))
                    // weight(1f) takes the free space and pushes the close button to the end of
                    // the row.
                    Text(
                        "${queue.size} 首",
                        color = Palette.textMuted, fontSize = 11.5.sp,
                        modifier = Modifier.weight(1f),
                    )
                    IconButton(onClick = onDismiss) {
                        Icon(Icons.Filled.Close, contentDescription = "关闭")
                    }
                }

                // The height is capped at 460dp; longer queues scroll inside the sheet.
                LazyColumn(
                    Modifier.fillMaxWidth().heightIn(max = 460.dp),
                    state = listState,
                ) {
                    // The key joins source key and id, so a row keeps its identity when other rows
                    // are removed. Lazy list keys must be unique, so the queue must not hold the
                    // same source and id twice.
                    itemsIndexed(queue, key = { _, s -> "${s.source.key}:${s.id}" }) { idx, song ->
                        val isCurrent = song.id == current?.id && song.source == current?.source
                        Row(
                            Modifier.fillMaxWidth()
                                .clickable(enabled = !isCurrent || vm.player.mediaItemCount == 0) {
                                    vm.playQueueItem(song)
                                    onDismiss()
                                }
                                .padding(horizontal = 18.dp, vertical = 9.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Box(
                                Modifier.width(26.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                // The leading slot shows a play icon for the current song,
                                // otherwise the 1-based position, e.g. idx 0 shows "1".
                                if (isCurrent) {
                                    Icon(Icons.Filled.PlayArrow, contentDescription = null,
                                        modifier = Modifier.size(16.dp),
                                        tint = Palette.accent)
                                } else {
                                    Text("${idx + 1}",
                                        color = Palette.textMuted, fontSize = 11.5.sp)
                                }
                            }
                            Spacer(Modifier.width(8.dp))
                            Column(Modifier.weight(1f)) {
                                // Blank names and artists fall back to placeholder text.
                                Text(song.name.ifBlank { "未知歌曲" },
                                    color = if (isCurrent) Palette.accent else Palette.textPrimary,
                                    fontSize = 13.5.sp, fontWeight = if (isCurrent) FontWeight.Medium else FontWeight.Normal,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1)
                                Spacer(Modifier.height(2.dp))
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    SourceBadge(song.source, compact = true)
                                    Spacer(Modifier.width(5.dp))
                                    Text(song.artist.ifBlank { "未知歌手" },
                                        color = Palette.textMuted, fontSize = 11.sp,
                                        overflow = TextOverflow.Ellipsis, maxLines = 1)
                                }
                            }
                            // The current song gets no remove button, so it cannot be removed from
                            // this sheet.
                            if (!isCurrent) {
                                // Removing does not call onDismiss; the sheet stays open.
                                IconButton(
                                    onClick = { vm.removeFromQueue(song) },
                                    modifier = Modifier.size(30.dp),
                                ) {
                                    Icon(Icons.Filled.Close, contentDescription = "移除")
                                }
                            }
                        }
                    }
                    // A trailing spacer item adds a bottom gap inside the scrolling area.
                    item {
                        Spacer(Modifier.height(8.dp))
                    }
                }
            }
        }
    }
}
