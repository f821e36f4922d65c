package com.brasatia.music.ui

import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.ui.unit.dp

/**
 * importCookieLabel has a RowScope receiver, so it only fits a slot that provides that scope.
 */
internal object PlatformLoginScreenLambdas {
    internal val backIcon: @Composable (() -> Unit) = {
        Icon(
            Icons.Filled.ArrowBack,
            "返回",
            Modifier.size(22.dp),
            Palette.textPrimary,
        )
    }

    // Button content
    internal val importCookieLabel: @Composable (RowScope.() -> Unit) = {
        Text("手动导入 CK")
    }
}
