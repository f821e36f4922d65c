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
internal val DarkScheme = Scheme(Color(4278913807L), Color(4279505948L), Color(4279703327L),
        Color(4280229674L), Color(4294309367L), Color(4288388008L), Color(4285229944L),
        Color(4294916971L), Color(4286274815L), Color(4280492846L), true)
internal val LightScheme = Scheme(Color(4294112247L), Color(4294967295L), Color(4294967295L),
        Color(4293914869L), Color(4279571740L), Color(4283782495L), Color(4285953667L),
        Color(4294259291L), Color(4285156351L), Color(4293191148L), false)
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
    fun apply(z: Boolean) {
        scheme = if (z) DarkScheme else LightScheme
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
    val favBoth: Color get() = Color(4294916912L)
    val favSingle: Color get() = Color(4294950958L)

    // Shadow depends only on the dark flag, not on any other scheme field.
    val shadow: Color get() = if (scheme.isDark) Color.Transparent else Color(335544320)

    val textMuted: Color get() = scheme.TextMuted
    val textPrimary: Color get() = scheme.TextPrimary
    val textSecondary: Color get() = scheme.TextSecondary
    /** 比 textMuted 更淡的说明文字。 */
    val textTertiary: Color get() = scheme.TextMuted.copy(alpha = 0.7f)

    val isDark: Boolean get() = scheme.isDark
}
