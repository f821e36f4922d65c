/*
 * Provides one shared back-arrow icon for the playlist screen, built once and reused by every
 * caller.
 */
package com.brasatia.music.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object PlaylistScreenComposables {
    internal val backIcon = composableLambdaInstance(-1416486908, false) @Composable {
        // Uses the plain ArrowBack at 22dp, as the search screen does, so it does not flip in
        // right-to-left layouts. The description reads "back" for screen readers.
        Icon(
            imageVector = Icons.Filled.ArrowBack,
            contentDescription = "返回",
            modifier = Modifier.size(22.dp),
            tint = Palette.textPrimary
        )
    }
}
