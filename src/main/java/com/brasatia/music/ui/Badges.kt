/*
 * Draws a small rounded pill for a music source: the source's key and, optionally, its short
 * label, both in the source's accent color. The color comes from the tint extension property
 * below. Compact mode shrinks the padding and font size.
 */
package com.brasatia.music.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brasatia.music.data.MusicSource

@Composable
fun SourceBadge(src: MusicSource, modifier: Modifier = Modifier, compact: Boolean = false, withLabel: Boolean = false) {
    // The same tint fills the background at 16% alpha, so the full-tint text sits on a faded
    // version of its own color.
    val tint = src.tint
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(5))
            .background(tint.copy(alpha = 0.16f))
            .padding(horizontal = if (compact) 4.dp else 6.dp, vertical = 1.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = src.key,
            color = tint,
            fontSize = if (compact) 9.sp else 10.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // The label follows a 4dp gap and uses 80% alpha, so the key stays the stronger text.
        if (withLabel) {
            Spacer(Modifier.width(4.dp))
            Text(
                text = src.short,
                color = tint.copy(alpha = 0.8f),
                fontSize = if (compact) 9.sp else 10.sp,
            )
        }
    }
}

// Accent color used for each music source's badge.
val MusicSource.tint: Color
    get() = when (this) {
        // This when is used as a value with no else branch, so a new MusicSource entry won't
        // compile until it gets a color here.
        MusicSource.QS -> Color(0xFF2BD2FF)
        MusicSource.WY -> Color(0xFFFF4D4F)
        MusicSource.KG -> Color(0xFF3D7BFF)
        MusicSource.KW -> Color(0xFFFFA22B)
        MusicSource.QQ -> Color(0xFF31C27C)
        MusicSource.LOCAL -> Color(0xFF8A8F98)
    }
