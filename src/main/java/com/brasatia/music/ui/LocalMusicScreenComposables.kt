/*
 * Holds two icon lambdas kept in object vals so each is created once and reused: a 22 dp back
 * arrow in primary colour and a 20 dp block icon in secondary colour, the same sizes used by
 * LocalBlockScreenComposables.
 */
package com.brasatia.music.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.rounded.Block
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object LocalMusicScreenComposables {
    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.ArrowBack, "返回", Modifier.size(22.dp), Palette.textPrimary)
    }

    internal val blockIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.Block, "屏蔽管理", Modifier.size(20.dp), Palette.textSecondary)
    }
}
