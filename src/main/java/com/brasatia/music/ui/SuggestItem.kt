/*
 * Draws one search-suggestion row with a search icon, the label and, for kinds other than song, a
 * small muted tag. Tapping anywhere on the row runs SuggestSearchAction, which copies the
 * suggestion's query into the view model and starts a search.
 */
package com.brasatia.music.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brasatia.music.data.Api

@Composable
internal fun SuggestRow(suggest: Api.Suggest, vm: MusicViewModel) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = SuggestSearchAction(vm, suggest))
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Default.Search, contentDescription = null, modifier = Modifier.size(18.dp), tint = Palette.textMuted)
        Spacer(Modifier.width(12.dp))
        // The weight makes the label take the leftover width, which pushes any kind tag to the
        // row's end.
        Text(suggest.label, color = Palette.textPrimary, fontSize = 14.sp, modifier = Modifier.weight(1f))
        // Song suggestions show no tag. An unrecognised kind still gets the spacer, followed by an
        // empty text.
        if (suggest.kind != "song") {
            Spacer(Modifier.width(8.dp))
            Text(
                when (suggest.kind) {
                    "singer" -> "歌手"
                    "album" -> "专辑"
                    "kw" -> "纠错"
                    else -> ""
                },
                color = Palette.textMuted, fontSize = 11.sp,
            )
        }
    }
}
