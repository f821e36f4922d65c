/*
 * Holds one prebuilt composable lambda that draws a 22 dp back arrow in the primary text color.
 */
package com.brasatia.music.ui

import androidx.compose.material3.Icon
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.ui.unit.dp

/**
 * The object is private, so only code in this file can reach its members.
 */
private object LoginScreenLambdas {
    internal val backIcon: @Composable (() -> Unit) = {
        Icon(
            Icons.Filled.ArrowBack,
            "返回",
            Modifier.size(22.dp),
            Palette.textPrimary,
        )
    }
}
