/*
 * Holds fixed composable pieces for the queue sheet: a close icon, a per-row remove icon, and a
 * spacer for lazy list items. Each is created once, so recompositions reuse the same lambda
 * objects.
 */
package com.brasatia.music.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object QueueSheetComposables {
    /**
     * Close icon at 20dp in muted tint, labelled "close" for screen readers.
     */
    internal val closeIcon = composableLambdaInstance(1305775934, false) @Composable {
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = "关闭",
            modifier = Modifier.size(20.dp),
            tint = Palette.textMuted
        )
    }
    /**
     * Remove icon at 17dp, slightly smaller than the close icon, labelled "remove".
     */
    internal val removeIcon = composableLambdaInstance(863629754, false) @Composable {
        Icon(
            imageVector = Icons.Filled.Clear,
            contentDescription = "移除",
            modifier = Modifier.size(17.dp),
            tint = Palette.textMuted
        )
    }
    /**
     * Takes a LazyItemScope receiver so it fits a lazy list item's content slot. It ignores the
     * scope and only adds 10dp of vertical space.
     */
    internal val itemGap = composableLambdaInstance(-620800751, false) @Composable { _: LazyItemScope -> Spacer(modifier = Modifier.height(10.dp)) }
}
