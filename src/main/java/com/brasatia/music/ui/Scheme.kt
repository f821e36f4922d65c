/*
 * Holds one colour palette for the UI, with isDark marking whether it is a dark variant.
 */
package com.brasatia.music.ui

import androidx.compose.ui.graphics.Color

data class Scheme(
    val Bg: Color, val BgElevated: Color, val Card: Color, val CardHigh: Color,
    val TextPrimary: Color, val TextSecondary: Color, val TextMuted: Color,
    val Accent: Color, val Accent2: Color, val Divider: Color, val isDark: Boolean,
)
