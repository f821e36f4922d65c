package com.brasatia.music.ui

import androidx.compose.material3.Icon
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.QueueMusic
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/**
 * lambda6–9 repeat lambda1, 2, 4 and 5. Only two sizes differ: back is 30 instead of 28, and
 * playlist is 21 instead of 20.
 */
internal object LyricScreenLambdas {
    internal val lambda1: @Composable (() -> Unit) = {
        Icon(
            Icons.Rounded.KeyboardArrowDown,
            "返回",
            Modifier.size(28.dp),
            Palette.textPrimary,
        )
    }

    internal val lambda2: @Composable (() -> Unit) = {
        Icon(
            Icons.AutoMirrored.Rounded.QueueMusic,
            "播放列表",
            Modifier.size(20.dp),
            Palette.textSecondary,
        )
    }

    /**
     * This one has no counterpart in lambda6–9.
     */
    internal val lambda3: @Composable (() -> Unit) = {
        Icon(
            Icons.Rounded.Tune,
            "播放设置",
            Modifier.size(20.dp),
            Palette.textSecondary,
        )
    }

    internal val lambda4: @Composable (() -> Unit) = {
        Icon(
            Icons.Rounded.SkipPrevious,
            "上一首",
            Modifier.size(30.dp),
            Palette.textSecondary,
        )
    }

    /**
     * This is identical to lambda9, as lambda4 is to lambda8. Edit each pair together so both sets
     * of controls keep matching.
     */
    internal val lambda5: @Composable (() -> Unit) = {
        Icon(
            Icons.Rounded.SkipNext,
            "下一首",
            Modifier.size(30.dp),
            Palette.textSecondary,
        )
    }

    internal val lambda6: @Composable (() -> Unit) = {
        Icon(
            Icons.Rounded.KeyboardArrowDown,
            "返回",
            Modifier.size(30.dp),
            Palette.textPrimary,
        )
    }

    internal val lambda7: @Composable (() -> Unit) = {
        Icon(
            Icons.AutoMirrored.Rounded.QueueMusic,
            "播放列表",
            Modifier.size(21.dp),
            Palette.textSecondary,
        )
    }

    internal val lambda8: @Composable (() -> Unit) = {
        Icon(
            Icons.Rounded.SkipPrevious,
            "上一首",
            Modifier.size(30.dp),
            Palette.textSecondary,
        )
    }

    internal val lambda9: @Composable (() -> Unit) = {
        Icon(
            Icons.Rounded.SkipNext,
            "下一首",
            Modifier.size(30.dp),
            Palette.textSecondary,
        )
    }
}
