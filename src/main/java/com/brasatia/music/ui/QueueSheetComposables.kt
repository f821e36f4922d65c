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
     * Muted close icon at 20dp. Screen readers announce contentDescription ("close") for it.
     */
    internal val lambda1 = composableLambdaInstance(1305775934, false) @Composable {
        val imageVector = Icons.Filled.Close
        val textMuted = Palette.textMuted
        Icon(
            imageVector = imageVector,
            contentDescription = "关闭",
            modifier = Modifier.size(20.dp),
            tint = textMuted
        )
    }
    /**
     * Remove icon at 17dp, the smallest in this sheet, also muted.
     */
    internal val lambda2 = composableLambdaInstance(863629754, false) @Composable {
        val imageVector = Icons.Filled.Clear
        val textMuted = Palette.textMuted
        Icon(
            imageVector = imageVector,
            contentDescription = "移除",
            modifier = Modifier.size(17.dp),
            tint = textMuted
        )
    }
    /**
     * Takes LazyItemScope, so it can be passed as a lazy-list item. It draws a 10dp vertical gap.
     */
    internal val lambda3 = composableLambdaInstance(-620800751, false) @Composable { _: LazyItemScope -> Spacer(modifier = Modifier.height(10.dp)) }
}
