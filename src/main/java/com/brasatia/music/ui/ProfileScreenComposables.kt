/*
 * Provides one shared back-arrow icon for the profile screen, built once and reused by every
 * caller.
 */
package com.brasatia.music.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ProfileScreenComposables {
    internal val backIcon = composableLambdaInstance(-1192718162, false) @Composable {
        // Same as the privacy screen icon: an 18dp auto-mirrored arrow in primary text colour,
        // described as "back" for accessibility.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回",
            modifier = Modifier.size(18.dp),
            tint = Palette.textPrimary
        )
    }
}
