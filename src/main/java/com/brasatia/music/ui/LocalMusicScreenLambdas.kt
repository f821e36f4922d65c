package com.brasatia.music.ui

import androidx.compose.material3.Icon
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.ui.unit.dp

private object LocalMusicScreenLambdas {
    /**
     * Both this and secondEmptySlot draw nothing, so a caller can fill a required content slot with no
     * visible content.
     */
    internal val emptySlot: @Composable (() -> Unit) = {
    }

    internal val secondEmptySlot: @Composable (() -> Unit) = {
    }

    internal val refreshIcon: @Composable (() -> Unit) = {
        Icon(
            Icons.Rounded.Refresh,
            "刷新",
            Modifier.size(20.dp),
            Palette.textSecondary,
        )
    }
}
