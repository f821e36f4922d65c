/*
 * Holds prebuilt composable lambdas for the lyric screen's controls. Each draws one Material icon
 * with a fixed size, tint and content description. The icons come in two parallel sets, the plain
 * ones and the lyricPage ones, which share icons and descriptions so the two layouts look alike.
 * Each is a val on an object, so every access returns the same lambda instance rather than
 * building a new one.
 */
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
 * The lyricPage icons repeat close, queue, prev and next. Only two sizes differ: back is 30 instead of
 * 28, and playlist is 21 instead of 20.
 */
internal object LyricScreenLambdas {
    /**
     * Only the two close icons use the primary tint; every other icon here uses the secondary
     * tint, so the close arrow stands out.
     */
    internal val closeIcon: @Composable (() -> Unit) = {
        Icon(
            Icons.Rounded.KeyboardArrowDown,
            "返回",
            Modifier.size(28.dp),
            Palette.textPrimary,
        )
    }

    /**
     * Shares the 20 dp size and secondary tint with settingsIcon, so the two render at matching
     * size and color.
     */
    internal val queueIcon: @Composable (() -> Unit) = {
        Icon(
            Icons.AutoMirrored.Rounded.QueueMusic,
            "播放列表",
            Modifier.size(20.dp),
            Palette.textSecondary,
        )
    }

    /**
     * This one has no counterpart among the lyricPage icons.
     */
    internal val settingsIcon: @Composable (() -> Unit) = {
        Icon(
            Icons.Rounded.Tune,
            "播放设置",
            Modifier.size(20.dp),
            Palette.textSecondary,
        )
    }

    /**
     * At 30 dp this ties for the largest icon in the object and is larger than the 28 dp
     * closeIcon.
     */
    internal val prevIcon: @Composable (() -> Unit) = {
        Icon(
            Icons.Rounded.SkipPrevious,
            "上一首",
            Modifier.size(30.dp),
            Palette.textSecondary,
        )
    }

    /**
     * This is identical to lyricPageNextIcon, as prevIcon is to lyricPagePrevIcon. Edit each pair
     * together so both sets of controls keep matching.
     */
    internal val nextIcon: @Composable (() -> Unit) = {
        Icon(
            Icons.Rounded.SkipNext,
            "下一首",
            Modifier.size(30.dp),
            Palette.textSecondary,
        )
    }

    /**
     * Keep the content description the same as closeIcon's so screen readers announce both close
     * controls alike.
     */
    internal val lyricPageCloseIcon: @Composable (() -> Unit) = {
        Icon(
            Icons.Rounded.KeyboardArrowDown,
            "返回",
            Modifier.size(30.dp),
            Palette.textPrimary,
        )
    }

    /**
     * The content description matches queueIcon's, so both queue buttons are announced the same
     * way.
     */
    internal val lyricPageQueueIcon: @Composable (() -> Unit) = {
        Icon(
            Icons.AutoMirrored.Rounded.QueueMusic,
            "播放列表",
            Modifier.size(21.dp),
            Palette.textSecondary,
        )
    }

    /**
     * No argument differs from prevIcon, so both draw the same output even though they are
     * separate lambda instances.
     */
    internal val lyricPagePrevIcon: @Composable (() -> Unit) = {
        Icon(
            Icons.Rounded.SkipPrevious,
            "上一首",
            Modifier.size(30.dp),
            Palette.textSecondary,
        )
    }

    /**
     * This is a separate object from nextIcon, so comparing the two by reference gives false even
     * though they draw the same thing.
     */
    internal val lyricPageNextIcon: @Composable (() -> Unit) = {
        Icon(
            Icons.Rounded.SkipNext,
            "下一首",
            Modifier.size(30.dp),
            Palette.textSecondary,
        )
    }
}
