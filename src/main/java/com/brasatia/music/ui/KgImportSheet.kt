/*
 * Bottom sheet for KuGou playlist import. It lists the playlists already imported, each with a
 * remove button, and holds the typed link or ID in local state. The Import button is live only for
 * non-blank text. Tapping it passes the raw text to importKgPlaylist and closes the sheet straight
 * away, without waiting for the result.
 */
package com.brasatia.music.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 酷狗歌单导入：粘贴分享链接或歌单 ID，交给 importKgPlaylist，结果由 toast 告知。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun KgImportSheet(vm: MusicViewModel, onDismiss: () -> Unit) {
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // The text lives in this composition only, so a reopened sheet starts empty.
    var text by remember { mutableStateOf("") }
    // Whitespace-only input counts as empty; any other text is passed on untrimmed.
    val ok = text.isNotBlank()
    // Dismissing by swipe or scrim calls the same onDismiss as the Cancel button.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState, containerColor = Palette.bgElevated) {
        // imePadding lifts the content above the soft keyboard, so the field and buttons stay
        // reachable while typing.
        Column(
            Modifier
                .fillMaxWidth()
                .imePadding()
                .padding(horizontal = 20.dp)
                .navigationBarsPadding()
                .padding(bottom = 18.dp)
        ) {
            Text("导入酷狗歌单", color = Palette.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Text(
                "粘贴酷狗歌单的分享链接或歌单 ID，只能导入公开歌单。",
                color = Palette.textSecondary, fontSize = 11.5.sp, lineHeight = 17.sp,
            )
            // 已导入的歌单：可在这里移除
            vm.prefs.kgImported.forEach { p ->
                Row(Modifier.fillMaxWidth().padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) gives the name the spare width and ellipsizes it, so a long name
                    // never pushes the remove button off the row.
                    Text(p.name, Modifier.weight(1f), color = Palette.textPrimary, fontSize = 13.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // Removal goes by playlist id, not by name.
                    LbButton("移除") { vm.removeImportedPlaylist(p.id) }
                }
            }
            Spacer(Modifier.height(14.dp))
            // Single line; the placeholder is the shared lambda from KgImportSheetComposables.
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(color = Palette.textPrimary, fontSize = 13.sp),
                placeholder = KgImportSheetComposables.linkPlaceholder,
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = Palette.card,
                    unfocusedContainerColor = Palette.card,
                    cursorColor = Palette.accent,
                    focusedBorderColor = Palette.accent.copy(alpha = 0.6f),
                    unfocusedBorderColor = Palette.divider,
                ),
            )
            Spacer(Modifier.height(16.dp))
            // Weights 1 and 1.6 split the width left after the 10dp gap roughly 38% to 62%, giving
            // Import the larger target.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Cancel only dismisses; the typed text is dropped with the sheet.
                Box(
                    Modifier.weight(1f)
                        .clip(RoundedCornerShape(12.dp))
                        .background(Palette.cardHigh)
                        .clickable { onDismiss() }
                        .padding(vertical = 13.dp), contentAlignment = Alignment.Center
                ) { Text("取消", color = Palette.textSecondary, fontSize = 14.sp) }
                // When disabled, the accent drops to 28% alpha and clickable(enabled = ok) ignores
                // taps. When enabled, importKgPlaylist runs before onDismiss.
                Box(
                    Modifier.weight(1.6f)
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (ok) Palette.accent else Palette.accent.copy(alpha = 0.28f))
                        .clickable(enabled = ok) { vm.importKgPlaylist(text); onDismiss() }
                        .padding(vertical = 13.dp), contentAlignment = Alignment.Center
                ) { Text("导入", color = Palette.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold) }
            }
        }
    }
}
