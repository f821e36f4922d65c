package com.brasatia.music.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object HomeScreenComposables {
    internal val settingsIcon: @Composable () -> Unit = {
        // Rounded settings icon, built once and then kept in the shared cache.
        Icon(Icons.Rounded.Settings, "设置", Modifier.size(22.dp), Palette.textSecondary)
    }
}
