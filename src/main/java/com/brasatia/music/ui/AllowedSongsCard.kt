/*
 * Renders one lazy-list item: a card showing how many URIs are in prefs.localAllowedUris, with a
 * button that clears them all through the view model.
 */
package com.brasatia.music.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brasatia.music.data.Prefs

internal class AllowedSongsCard(
    private val prefs: Prefs,
    private val vm: MusicViewModel
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        LbCard("已加回的音频") {
            Text(
                "白名单 ${prefs.localAllowedUris.size} 首：这些歌即使命中默认规则也会强制显示。",
                color = Palette.textSecondary,
                fontSize = 12.sp,
                lineHeight = 17.sp
            )
            // The clear button appears only while the allowed set has entries; with zero entries
            // the card shows just the count text.
            if (prefs.localAllowedUris.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                LbButton("撤销全部加回") { vm.clearLocalAllowed() }
            }
        }
    }
}
