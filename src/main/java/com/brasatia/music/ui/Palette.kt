package com.brasatia.music.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

/*
 * Holds the two fixed schemes Palette switches between, plus shared font weights.
 */
// Ten colors then the dark flag; argument order must match the Scheme constructor.
internal val DarkScheme = Scheme(Color(0xFF0B0B0F), Color(0xFF14141C), Color(0xFF17171F),
        Color(0xFF1F1F2A), Color(0xFFF5F5F7), Color(0xFF9B9BA8), Color(0xFF6B6B78),
        Color(0xFFFF3B6B), Color(0xFF7B5CFF), Color(0xFF23232E), true)
internal val LightScheme = Scheme(Color(0xFFF2F3F7), Color.White, Color.White,
        Color(0xFFEFF0F5), Color(0xFF15151C), Color(0xFF55555F), Color(0xFF767683),
        Color(0xFFF5325B), Color(0xFF6A4BFF), Color(0xFFE4E5EC), false)
val Medium = FontWeight.Medium
val SemiBold = FontWeight.SemiBold
val Bold = FontWeight.Bold

/**
 * Theme colors read through an observable scheme state; apply swaps the whole scheme at once, so
 * every getter switches together.
 */
object Palette {
    /** Observable state holding the active color scheme. */
    // Starts on the dark scheme until apply(false) is called.
    private var scheme by mutableStateOf(DarkScheme)

    /**
     * true selects the dark scheme, false the light one.
     */
    fun apply(dark: Boolean) {
        scheme = if (dark) DarkScheme else LightScheme
    }

    val accent: Color get() = scheme.Accent
    val accent2: Color get() = scheme.Accent2
    val bg: Color get() = scheme.Bg
    val bgElevated: Color get() = scheme.BgElevated
    val card: Color get() = scheme.Card
    val cardHigh: Color get() = scheme.CardHigh
    val divider: Color get() = scheme.Divider

    /**
     * Favorite colors are fixed and do not follow the active scheme.
     */
    val favBoth: Color get() = Color(0xFFFF3B30)
    val favSingle: Color get() = Color(0xFFFFC02E)

    // Shadow depends only on the dark flag, not on any other scheme field.
    val shadow: Color get() = if (scheme.isDark) Color.Transparent else Color(0x14000000)

    val textMuted: Color get() = scheme.TextMuted
    val textPrimary: Color get() = scheme.TextPrimary
    val textSecondary: Color get() = scheme.TextSecondary
    /** 比 textMuted 更淡的说明文字。 */
    val textTertiary: Color get() = scheme.TextMuted.copy(alpha = 0.7f)

    val isDark: Boolean get() = scheme.isDark
}
