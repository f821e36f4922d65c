/*
 * Composable mark for one source option that draws a check icon only when this option's src equals
 * current.
 */
package com.brasatia.music.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brasatia.music.data.MusicSource

internal class PlatformPickerCheckmark(
    private val src: MusicSource,
    private val current: MusicSource
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Otherwise nothing is emitted; the icon is 15dp, tinted Palette.accent, with no content
        // description.
        if (src == current) Icon(Icons.Default.Check, null, Modifier.size(15.dp), Palette.accent)
    }

}
