/*
 * Holds one stored composable lambda that renders a fixed sample link in muted 12 sp text.
 */
package com.brasatia.music.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

object KgImportSheetComposables {
    internal val linkPlaceholder: @Composable () -> Unit = {
        Text("https://m.kugou.com/plist/list/1234567.html", color = Palette.textMuted, fontSize = 12.sp)
    }
}
