/*
 * Full-screen manager for hiding local audio. A header shows the blocked count and a rescan
 * button, and one lazy list below it holds the default-rule note, rule toggles, custom block
 * words, songs added back and, with media permission, the blocked songs. Every action goes back to
 * the view model, and the blocked and allowed uri lists are read from prefs. The small internal
 * building blocks after the screen are shared with other sheets in the package.
 */
package com.brasatia.music.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brasatia.music.data.BlockedLocalSong
import com.brasatia.music.data.Song

/** 屏蔽管理 —— 默认规则、自定义屏蔽词、已加回与被屏蔽的本地音频。 */
@Composable
fun LocalBlockScreen(model: MusicViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    // remember without keys checks the permission once while the screen stays composed, so a grant
    // made meanwhile shows only after the screen is entered again.
    val granted = remember { hasAudioPermission(context) }
    // The draft word is held here, above the LazyColumn, so it survives the words card scrolling
    // out and being disposed.
    val input = remember { mutableStateOf("") }
    val prefs = model.prefs
    val blocked = model.localBlocked
    // 已加回的歌只能按地址从扫描结果里找回
    val allowed = model.localSongs.filter { it.uri in prefs.localAllowedUris }

    Column(
        Modifier.fillMaxSize().background(Palette.bg, RectangleShape)
            .statusBarsPadding().navigationBarsPadding()
    ) {
        Row(
            Modifier.fillMaxWidth().padding(start = 8.dp, end = 16.dp, top = 6.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack, content = LocalBlockScreenComposables.backIcon)
            // weight(1f) lets the title column take the space between the back and rescan buttons.
            Column(Modifier.weight(1f)) {
                Text("屏蔽管理", color = Palette.textPrimary, fontSize = 18.sp)
                // While localLoading is true, the count gives way to a scanning note.
                Text(
                    if (model.localLoading) "正在扫描…" else "已屏蔽 ${blocked.size} 条",
                    color = Palette.textMuted, fontSize = 11.sp
                )
            }
            // Rescan appears only when the permission was granted.
            if (granted) IconButton(onClick = { model.loadLocalMusic(true) }, content = LocalBlockScreenComposables.rescanIcon)
        }
        LazyColumn(
            contentPadding = PaddingValues(start = 12.dp, top = 4.dp, end = 12.dp, bottom = 5.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Static items reuse shared lambdas from LocalBlockScreenComposables instead of new
            // ones on each composition.
            item(content = LocalBlockScreenComposables.defaultRulesNote)
            if (!granted) item(content = LocalBlockScreenComposables.permissionCard)
            // Each card is a small class built from prefs and the model and invoked inside its own
            // item.
            item { with(DefaultRulesItem(prefs, model)) { invoke() } }
            item { with(BlockWordsCard(prefs, input, model)) { invoke() } }
            item { with(AllowedSongsCard(prefs, model)) { invoke() } }
            // LazyColumn keys must be unique across all items; the allowed: prefix keeps these
            // apart from other items' keys even when a uri repeats.
            items(allowed, key = { "allowed:" + it.uri }) { song ->
                LocalSongLine(song, "已加回", "撤销") { model.disallowLocalSong(song.uri) }
            }
            // 没有媒体权限时扫不到音频，被屏蔽列表也就无从显示
            if (granted) {
                item { with(BlockedSongsHeader(model)) { invoke() } }
                // An empty blocked list gets a single note item instead of rows; otherwise there
                // is one row per entry, keyed through ItemKeyFactory with BlockedSongUri.
                if (blocked.isEmpty()) item(content = LocalBlockScreenComposables.emptyNote)
                else items(
                    blocked.size,
                    ItemKeyFactory(BlockedSongUri, blocked),
                    ItemContentTypeFactory({ null }, blocked)
                ) { index -> with(BlockedSongItem(blocked, model)) { invoke(index) } }
            }
            // A trailing spacer item adds room after the last card, since the list's own bottom
            // padding is only 5dp.
            item(content = LocalBlockScreenComposables.bottomSpacer)
        }
    }
}

/**
 * Card with a bold title, an optional muted subtitle, then caller content in a ColumnScope. The
 * 2dp gap appears only with a subtitle; the 10dp gap before the content is always there.
 */
@Composable
internal fun LbCard(title: String, sub: String? = null, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Palette.card, RectangleShape)
            .padding(horizontal = 14.dp, vertical = 12.dp)
    ) {
        Text(title, color = Palette.textPrimary, fontSize = 14.sp, fontWeight = Bold)
        if (sub != null) {
            Spacer(Modifier.height(2.dp))
            Text(sub, color = Palette.textMuted, fontSize = 11.sp, lineHeight = 15.sp)
        }
        Spacer(Modifier.height(10.dp))
        content()
    }
}

/**
 * Only the Switch reacts to taps, not the text; onToggle receives the new checked value.
 */
@Composable
internal fun LbToggle(label: String, sub: String, on: Boolean, onToggle: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(label, color = Palette.textPrimary, fontSize = 13.5.sp, fontWeight = Medium)
            Spacer(Modifier.height(1.dp))
            Text(sub, color = Palette.textMuted, fontSize = 11.sp, lineHeight = 15.sp)
        }
        Spacer(Modifier.width(10.dp))
        Switch(
            checked = on,
            onCheckedChange = onToggle,
            colors = SwitchDefaults.colors(
                checkedThumbColor = Palette.textPrimary,
                checkedTrackColor = Palette.accent,
                uncheckedThumbColor = Palette.textMuted,
                uncheckedTrackColor = Palette.cardHigh,
                uncheckedBorderColor = Palette.divider
            )
        )
    }
}

/**
 * accent switches both the background and the text colour; the whole padded box is the tap target.
 */
@Composable
internal fun LbButton(text: String, accent: Boolean = false, onClick: () -> Unit) {
    Box(
        Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(if (accent) Palette.accent else Palette.cardHigh, RectangleShape)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp)
    ) {
        Text(text, color = if (accent) Palette.textPrimary else Palette.textSecondary, fontSize = 12.5.sp)
    }
}

/**
 * Only the close icon is clickable. Its 4dp inner padding sits inside the clickable, so a 14dp
 * glyph gets a 22dp round tap area.
 */
@Composable
internal fun WordChip(word: String, onRemove: () -> Unit) {
    Row(
        Modifier
            .clip(RoundedCornerShape(14.dp))
            .background(Palette.cardHigh, RectangleShape)
            .padding(start = 11.dp, end = 3.dp, top = 3.dp, bottom = 3.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(word, color = Palette.textPrimary, fontSize = 12.sp)
        Spacer(Modifier.width(2.dp))
        Icon(
            Icons.Rounded.Close, "移除",
            Modifier.size(22.dp).clip(CircleShape).clickable(onClick = onRemove).padding(4.dp),
            tint = Palette.textMuted
        )
    }
}

/**
 * Selection only changes colours; the caller decides which chip counts as selected.
 */
@Composable
internal fun PickChip(label: String, selected: Boolean, onClick: () -> Unit) {
    Box(
        Modifier
            .clip(RoundedCornerShape(14.dp))
            .background(if (selected) Palette.accent else Palette.cardHigh, RectangleShape)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp)
    ) {
        Text(label, color = if (selected) Palette.textPrimary else Palette.textSecondary, fontSize = 12.sp)
    }
}

/**
 * The blocked entry's reason text is shown as the row's note. Which action the row offers is
 * decided from prefs each time it composes.
 */
@Composable
internal fun BlockedRow(item: BlockedLocalSong, vm: MusicViewModel) {
    val uri = item.song.uri
    // 手动屏蔽的移出屏蔽名单即可；命中规则的要加入白名单才会显示
    if (uri in vm.prefs.localBlockedUris) {
        LocalSongLine(item.song, item.reason, "取消屏蔽") { vm.unblockLocalSong(uri) }
    } else {
        LocalSongLine(item.song, item.reason, "加回来") { vm.allowLocalSong(uri) }
    }
}

/**
 * Shared row for allowed and blocked songs. A blank name falls back to a placeholder title, the
 * note is cut to one line, and the button runs onAction.
 */
@Composable
private fun LocalSongLine(song: Song, note: String, action: String, onAction: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Palette.card, RectangleShape)
            .padding(start = 14.dp, end = 10.dp, top = 10.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text(song.name.ifBlank { "未知歌曲" }, color = Palette.textPrimary, fontSize = 13.5.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(2.dp))
            Text(note, color = Palette.textMuted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Spacer(Modifier.width(10.dp))
        LbButton(action, onClick = onAction)
    }
}
