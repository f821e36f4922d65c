/*
 * Shows the in-memory DebugLog as a scrollable monospace list, with copy and clear actions and a
 * toast for each. The lines are a snapshot taken once per value of the version counter, so entries
 * logged while the screen stays open are not shown until version changes or the screen is composed
 * afresh. Both clear actions call DebugLog.clear and then bump version, which retakes the snapshot
 * and reruns the scroll effect. Messages go back to the app by assigning vm.toast.
 */
package com.brasatia.music.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brasatia.music.data.DebugLog

/**
 * 调试日志页面。
 */
@Composable
fun DebugLogScreen(vm: MusicViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    // version 每次清空后递增，用来让日志列表重新读取
    var version by remember { mutableIntStateOf(0) }
    // Rereads DebugLog only when version changes. An empty result swaps the list for the centred
    // hint.
    val lines = remember(version) { DebugLog.lines() }
    val scroll = rememberScrollState()
    // Keyed on version and line count, so a new snapshot jumps to the bottom, where the newest
    // entries are. Nothing scrolls when the log is empty.
    LaunchedEffect(version, lines.size) {
        if (lines.isNotEmpty()) scroll.scrollTo(scroll.maxValue)
    }

    // Insets padding keeps the header clear of the status bar and the bottom button clear of the
    // navigation bar.
    Column(Modifier.fillMaxSize().background(Palette.bg).statusBarsPadding().navigationBarsPadding()) {
        Row(
            Modifier.fillMaxWidth().padding(start = 6.dp, top = 6.dp, end = 12.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) }
            Column(Modifier.weight(1f)) {
                Text("调试日志", color = Palette.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                // The subtitle counts the snapshot, so 120 stored lines read as "共 120 行".
                Text(
                    if (lines.isEmpty()) "还没有记录" else "共 ${lines.size} 行 · 只存在本机内存",
                    color = Palette.textMuted, fontSize = 10.5.sp
                )
            }
            // The toast's count comes from the displayed snapshot, not from what DebugLog puts on
            // the clipboard.
            IconButton(onClick = {
                DebugLog.copyToClipboard(context)
                vm.toast = "已复制 ${lines.size} 行"
            }) { Text("复制") }
            // Clearing must happen before version++, so the snapshot retaken on recomposition
            // reads the emptied log.
            IconButton(onClick = {
                DebugLog.clear(); version++
                vm.toast = "已清空调试日志"
            }) { Text("清空") }
        }

        // weight(1f) gives the body all height left below the header, whether it shows the hint or
        // the list.
        if (lines.isEmpty()) {
            Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                CenterHint(false, "打开开关后操作几下，日志会出现在这里")
            }
        } else {
            Box(
                Modifier.weight(1f).padding(horizontal = 14.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(Palette.card),
                contentAlignment = Alignment.Center
            ) {
                // The scroll state is shared with the effect above, which drives this column to
                // its end.
                Column(
                    Modifier.fillMaxSize()
                        .verticalScroll(scroll)
                        .padding(14.dp)
                ) {
                    // Every line is composed at once inside a plain scrolling Column, with no lazy
                    // loading. Long logs therefore cost layout time in proportion to their size.
                    lines.forEach { line ->
                        Text(
                            line,
                            color = Palette.textSecondary,
                            fontSize = 10.5.sp,
                            fontFamily = FontFamily.Monospace,
                            lineHeight = 16.sp
                        )
                        // A 3dp gap separates consecutive log entries.
                        Spacer(Modifier.size(3.dp))
                    }
                }
            }
            Spacer(Modifier.size(10.dp))
            // A second clear control that repeats the header's clear sequence. It only appears
            // when there are lines to clear.
            Row(
                Modifier.padding(horizontal = 14.dp).fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(Palette.cardHigh)
                    .clickable {
                        DebugLog.clear(); version++
                        vm.toast = "已清空调试日志"
                    }
                    .padding(vertical = 11.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Outlined.Delete, null, Modifier.size(16.dp), tint = Palette.textSecondary)
                Spacer(Modifier.width(7.dp))
                Text("清空全部日志", color = Palette.textSecondary, fontSize = 12.5.sp)
            }
            // Bottom margin under the clear button, added after the navigation bar padding.
            Spacer(Modifier.size(12.dp))
        }
    }
}
