/*
 * Draws one of three top-bar icons, choosing the vector, fallback description, size and palette
 * colour from the kind passed in.
 */
package com.brasatia.music.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.rounded.Block
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** 顶栏图标的种类。 */
enum class ToolbarIcon { Back, Block, Refresh }

/** 顶栏图标：返回 22dp 主色；屏蔽管理、刷新 20dp 次色。不传 [contentDescription] 时用默认说明。 */
@Composable
internal fun ToolbarIcon(kind: ToolbarIcon, contentDescription: String? = null) {
    // Each branch uses its built-in description only when the caller passed null, so any text the
    // caller gives replaces it for screen readers.
    when (kind) {
        ToolbarIcon.Back ->
            Icon(Icons.Filled.ArrowBack, contentDescription ?: "返回", Modifier.size(22.dp), Palette.textPrimary)
        ToolbarIcon.Block ->
            Icon(Icons.Rounded.Block, contentDescription ?: "屏蔽管理", Modifier.size(20.dp), Palette.textSecondary)
        ToolbarIcon.Refresh ->
            Icon(Icons.Rounded.Refresh, contentDescription ?: "刷新", Modifier.size(20.dp), Palette.textSecondary)
    }
}
