/*
 * Composable label for one music source option: a small dot in the source's tint followed by its
 * label, highlighted when it is the current source.
 */
package com.brasatia.music.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brasatia.music.data.MusicSource

internal class PlatformPickerOption(
    private val src: MusicSource,
    private val current: MusicSource
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The row centers its children vertically, so the 6dp dot lines up with the 13sp label.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // 平台色圆点
            Box(Modifier.size(6.dp).clip(CircleShape).background(src.tint))
            // The 9dp gap separates the dot from the label text.
            Spacer(Modifier.width(9.dp))
            // The text uses Palette.accent for the current source, the same color as
            // PlatformPickerCheckmark, and Palette.textSecondary for every other source.
            Text(src.label, color =if (src == current) Palette.accent else Palette.textSecondary, fontSize = 13.sp)
        }
    }
}
