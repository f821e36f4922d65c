/*
 * Shows a form for pasting a login cookie for one online music source and passing it to the
 * caller. Two pieces of local state, the chosen source and the pasted text, drive everything else.
 * Each recomposition derives the trimmed text, the platform the text appears to come from, and
 * whether it passes the chosen platform's format check. Those values decide the mismatch hint, the
 * status line and whether the import button is live. The caller owns submission: it receives the
 * source and trimmed text through onImport and reports progress through submitting, which locks
 * both buttons until it turns false.
 */
package com.brasatia.music.ui

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.animation.animateContentSize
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brasatia.music.data.MusicSource
import com.brasatia.music.data.PlatformApi

/**
 * 手动粘贴 CK 的面板。
 *
 * 只接在线音源，QS 不在可选平台里。
 */
@Composable
fun CkImportSheet(
    initialSource: MusicSource,
    submitting: Boolean,
    onDismiss: () -> Unit,
    onImport: (source: MusicSource, cookie: String) -> Unit,
    /** 粘贴框的初始内容。只进来填框，不自动提交。 */
    preset: String = "",
) {
    // Seeded from initialSource on first composition only. Because remember has no key here, later
    // changes to the parameter do not reset the user's pick.
    var source by remember { mutableStateOf(initialSource) }
    // Like source, preset fills the box once. Nothing is submitted until the import button is
    // tapped.
    var text by remember { mutableStateOf(preset) }
    val context = LocalContext.current

    // 实时识别粘贴内容像哪个平台，把判断结果摆出来而不是只在导入时才报错。
    val detected = remember(text) { PlatformApi.detectSource(text) }
    // Every check and the imported value use this trimmed form, so whitespace and newlines around
    // a copied header never count. For example, "  a=1 \n" becomes "a=1".
    val trimmed = text.trim()
    // Validity is judged on the normalized cookie for the selected source, so switching platform
    // alone can flip ok without touching the text. Empty or whitespace-only input is never ok,
    // because the && short-circuits before looksValid runs.
    val ok = trimmed.isNotEmpty() && PlatformApi.looksValid(source, PlatformApi.normalizeCookie(trimmed))

    // Scrolling plus imePadding keep the field and buttons reachable when the keyboard is up.
    // animateContentSize smooths the height change when the mismatch hint appears or disappears.
    Column(
        Modifier.fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .imePadding()
            .animateContentSize()
            .padding(horizontal = 20.dp)
            .padding(bottom = 20.dp)
    ) {
        Text("手动导入 CK", color = Palette.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        Text(
            "把网页版登录后的整段 Cookie 粘进来。只加密存本机，不上传服务器。",
            color = Palette.textSecondary, fontSize = 11.5.sp, lineHeight = 17.sp,
        )

        Spacer(Modifier.height(14.dp))
        Text("平台", color = Palette.textSecondary, fontSize = 11.sp)
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // QS is filtered out of ONLINE here, so it can only be the selection if it arrives as
            // initialSource. Each chip sets source, which re-runs the ok check against the new
            // platform.
            MusicSource.ONLINE.filter { it != MusicSource.QS }.forEach { s ->
                val selected = source == s
                Box(
                    Modifier.clip(RoundedCornerShape(16.dp))
                        .background(if (selected) Palette.accent.copy(alpha = 0.18f) else Palette.cardHigh)
                        .clickable { source = s }
                        .padding(horizontal = 13.dp, vertical = 7.dp)
                ) {
                    Text(
                        s.short,
                        color = if (selected) Palette.accent else Palette.textSecondary,
                        fontSize = 12.5.sp,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                    )
                }
            }
        }

        // 粘贴进去的东西像另一个平台——温和提示而不是强制跳转。
        if (detected != null && detected != source) {
            // Shown only when detection found a platform that differs from the selection. A null
            // detection shows nothing.
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "看起来是${detected.short}的 Cookie",
                    color = Palette.textMuted, fontSize = 11.sp,
                )
                Spacer(Modifier.width(8.dp))
                // Tapping adopts the detected platform while keeping the text as is, and ok is
                // recomputed for the new source.
                Box(
                    Modifier.clip(RoundedCornerShape(12.dp))
                        .background(Palette.cardHigh)
                        .clickable { source = detected }.padding(9.dp, 4.dp)
                ) { Text("切到${detected.short}", color = Palette.accent, fontSize = 11.sp) }
            }
        }

        Spacer(Modifier.height(14.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Cookie", color = Palette.textMuted, fontSize = 11.sp, modifier = Modifier.weight(1f))

            // 从剪贴板预填
            Box(
                Modifier.clip(RoundedCornerShape(12.dp))
                    .background(Palette.cardHigh)
                    .clickable {
                        // The as? cast and the null checks that follow make a missing service or
                        // an empty clipboard fall through to an empty string instead of throwing.
                        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                        val clip = cm?.primaryClip
                        val pasted = if (clip != null && clip.itemCount > 0) {
                            // Only the first clip item is read. coerceToText turns non-text items
                            // into text.
                            clip.getItemAt(0)?.coerceToText(context)?.toString().orEmpty()
                        } else ""
                        // A blank clipboard leaves the current text untouched rather than clearing
                        // it.
                        if (pasted.isNotBlank()) text = pasted
                    }
                    .padding(10.dp, 4.dp)
            ) { Text("从剪贴板粘贴", color = Palette.textSecondary, fontSize = 11.sp) }
            // The clear chip appears only while there is non-blank text. Setting text to "" makes
            // trimmed empty, so the status line returns to the instructions.
            if (text.isNotBlank()) {
                Spacer(Modifier.width(6.dp))
                Box(
                    Modifier.clip(RoundedCornerShape(12.dp))
                        .background(Palette.cardHigh)
                        .clickable { text = "" }.padding(10.dp, 4.dp)
                ) { Text("清空", color = Palette.textMuted, fontSize = 11.sp) }
            }
        }

        Spacer(Modifier.height(8.dp))
        // Every keystroke writes text, which re-keys the remembered detection and re-derives ok on
        // the next composition.
        OutlinedTextField(
            value = text,
            onValueChange = { text = it },
            modifier = Modifier.fillMaxWidth().height(150.dp),
            textStyle = TextStyle(
                color = Palette.textSecondary, fontSize = 11.5.sp, lineHeight = 16.sp,
            ),
            placeholder = { Text("粘贴 Cookie", color = Palette.textMuted, fontSize = 11.5.sp) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text, imeAction = ImeAction.Done),
            shape = RoundedCornerShape(12.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = Palette.card,
                unfocusedContainerColor = Palette.card,
                cursorColor = Palette.accent,
                focusedBorderColor = Palette.accent.copy(alpha = 0.6f),
                unfocusedBorderColor = Palette.divider,
            ),
        )

        Spacer(Modifier.height(10.dp))
        // 状态行：空 → 引导；格式不对 → 说缺哪个字段；对 → 告诉用户继续
        Text(
            when {
                // The cases are checked in order: empty text shows how to obtain the cookie,
                // non-empty text that fails the check names the selected platform, and anything
                // else gets a confirmation. Only the middle case uses the accent colour.
                trimmed.isEmpty() -> "怎么拿：电脑浏览器登录网页版 → F12 → Network → 任意请求 → 复制请求头里的 Cookie"
                !ok -> "缺少${source.short}的登录字段，确认复制完整（不要只复制一半）"
                else -> "格式看起来没问题，可以直接导入"
            },
            color = if (trimmed.isNotEmpty() && !ok) Palette.accent.copy(alpha = 0.9f)
                    else Palette.textMuted,
            fontSize = 11.sp, lineHeight = 16.sp,
        )

        Spacer(Modifier.height(16.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Cancel is disabled while submitting, so this button cannot dismiss the panel
            // mid-check.
            Box(
                Modifier.weight(1f)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Palette.cardHigh)
                    .clickable(enabled = !submitting) { onDismiss() }
                    .padding(vertical = 13.dp), contentAlignment = Alignment.Center
            ) { Text("取消", color = Palette.textSecondary, fontSize = 14.sp) }
            // Import needs both ok and not submitting, and the dimmed background mirrors that same
            // condition. onImport receives trimmed, not the normalized form used for validation.
            Box(
                Modifier.weight(1.6f)
                    .clip(RoundedCornerShape(12.dp))
                    .background(
                        if (ok && !submitting) Palette.accent else Palette.accent.copy(alpha = 0.28f),
                    )
                    .clickable(enabled = ok && !submitting) { onImport(source, trimmed) }
                    .padding(vertical = 13.dp), contentAlignment = Alignment.Center
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // While submitting, a small spinner comes before the label, and the label
                    // switches to the checking text.
                    if (submitting) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(14.dp),
                            color = Palette.textPrimary,
                            strokeWidth = 2.dp,
                        )
                        Spacer(Modifier.width(7.dp))
                    }
                    Text(
                        if (submitting) "正在校验…" else "导入",
                        color = Palette.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}
