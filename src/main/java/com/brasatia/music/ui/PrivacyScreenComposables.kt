/*
 * Provides one shared back-arrow icon for the privacy screen, built once when the object is first
 * used.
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

object PrivacyScreenComposables {
    internal val backIcon = composableLambdaInstance(-358075801, false) @Composable {
        // The auto-mirrored arrow flips in right-to-left layouts. At 18dp it is smaller than the
        // 22dp arrows on the playlist and search screens.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回",
            modifier = Modifier.size(18.dp),
            tint = Palette.textPrimary
        )
    }
}
