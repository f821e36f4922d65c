/*
 * Renders the heading row for the blocked-songs section: an accent-tinted block icon followed by a
 * bold title that includes the size of vm.localBlocked.
 */
package com.brasatia.music.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Block
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class BlockedSongsHeader(private val vm: MusicViewModel) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The icon passes null as its content description, so accessibility services treat it
            // as decorative and rely on the title text instead.
            Icon(Icons.Rounded.Block, null, Modifier.size(16.dp), tint = Palette.accent)
            Spacer(Modifier.width(7.dp))
            // The count comes straight from the view model's list each time this row composes.
            Text("被屏蔽的音频 (${vm.localBlocked.size})", color = Palette.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
    }
}
