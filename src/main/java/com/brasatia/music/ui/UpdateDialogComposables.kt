/*
 * Provides the update dialog's "later" label as a single shared composable.
 */
package com.brasatia.music.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.unit.sp

object UpdateDialogComposables {
    /**
     * Takes a RowScope receiver, so it fits a row content slot. It ignores the scope and shows
     * 13sp muted text.
     */
    internal val laterLabel = composableLambdaInstance(1237507881, false) @Composable { _: RowScope ->
        Text("稍后", color = Palette.textMuted, fontSize = 13.sp)
    }
}
