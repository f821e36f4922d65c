/*
 * Shows an update dialog driven by MusicViewModel state. It renders nothing unless update info
 * exists and the dialog flag is set. It then uses updateDialogCurrent to pick one of two modes. In
 * current mode it lists the installed version's changes with a single acknowledge button.
 * Otherwise it announces the newer version, and its confirm action opens info.url in an external
 * viewer before calling vm.dismissUpdate. The force flag only matters outside current mode, where
 * it blocks outside dismissal and hides the later button.
 */
package com.brasatia.music.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brasatia.music.data.UpdateApi

@Composable
fun UpdateDialog(vm: MusicViewModel) {
    // Both checks must pass; the early return emits nothing, so clearing either updateInfo or
    // updateDialog hides the dialog on the next recomposition.
    val info = vm.updateInfo ?: return
    if (!vm.updateDialog) return
    val ctx = LocalContext.current
    val current = vm.updateDialogCurrent
    // For a forced update outside current mode, back presses and outside taps are ignored, so the
    // confirm button is the only way out.
    AlertDialog(
        onDismissRequest = { if (!info.force || current) vm.dismissUpdate() },
        containerColor = Palette.bgElevated,
        titleContentColor = Palette.textPrimary,
        textContentColor = Palette.textSecondary,
        confirmButton = {
            Box(
                modifier = Modifier
                    .background(Palette.accent.copy(alpha = 0.16f), RoundedCornerShape(10.dp))
                    .clickable {
                        // Only the new-version mode opens the download link; in current mode the
                        // button just closes the dialog.
                        if (!current) {
                            // runCatching swallows any launch failure, such as no app able to
                            // handle the URL, so the dismissal below still runs.
                            runCatching {
                                // FLAG_ACTIVITY_NEW_TASK lets the view intent start even when the
                                // composition's context is not an Activity.
                                ctx.startActivity(
                                    Intent(Intent.ACTION_VIEW, Uri.parse(info.url))
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                                )
                            }
                        }
                        // Dismissal runs in both modes and after the launch attempt, whether or
                        // not that attempt succeeded.
                        vm.dismissUpdate()
                    }
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    if (current) "知道了" else "下载更新",
                    color = Palette.accent,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        },
        dismissButton = {
            if (!info.force && !current) {
                TextButton(onClick = { vm.dismissUpdate() }) {
                    Text("稍后", color = Palette.textSecondary, fontSize = 13.sp)
                }
            }
        },
        title = {
            Column {
                Text(
                    if (current) "本版本更新内容" else "发现新版本 v${info.version}",
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(3.dp))
                Text(
                    buildString {
                        // The subtitle joins its parts with " · ". Outside current mode, size and
                        // the forced marker are added only when present, so a blank sizeText with
                        // force false leaves just the current-version part.
                        if (current) append("v${UpdateApi.currentVersionName} · 已是最新版本")
                        else {
                            append("当前 v${UpdateApi.currentVersionName}")
                            if (info.sizeText.isNotBlank()) append(" · ${info.sizeText}")
                            if (info.force) append(" · 必须更新")
                        }
                    },
                    color = Palette.textMuted,
                    fontSize = 11.5.sp,
                )
            }
        },
        text = {
            Column(
                modifier = Modifier
                    .height(if (info.notes.size > 5) 210.dp else 160.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                // The notes area is fixed at 210dp for more than five notes and 160dp otherwise,
                // scrolling when content overflows. Each note becomes a row with an accent bullet,
                // a 6dp gap and the note text.
                info.notes.forEach { n ->
                    Row(
                        modifier = Modifier.padding(bottom = 7.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Text("·", color = Palette.accent, fontSize = 13.sp)
                        Spacer(Modifier.width(6.dp))
                        Text(
                            n,
                            color = Palette.textSecondary,
                            fontSize = 12.5.sp,
                            lineHeight = 19.sp,
                        )
                    }
                }
                // An empty notes list falls back to a generic one-line message, so the body is
                // never blank.
                if (info.notes.isEmpty()) {
                    Text(
                        "本次更新优化了若干细节。",
                        color = Palette.textSecondary,
                        fontSize = 12.5.sp,
                    )
                }
            }
        },
    )
}
