/*
 * Bottom sheet for choosing which account a song is favourited to, driven entirely by the view
 * model. The model supplies the allowed targets, the per-account flags and the overall level, and
 * every tap calls back into it. At level NONE a tap goes through selectFavTarget and carries the
 * local default checkbox; at other levels each row toggles one account. For QQ songs with a
 * platform target, the sheet also loads and picks the playlist directory used for the platform
 * favourite.
 */
package com.brasatia.music.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brasatia.music.data.MusicSource
import com.brasatia.music.data.Song

/** 收藏到哪里：星海账号 / 平台账号 / 两边；已收藏时显示收藏详情，可分别取消或补齐。 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun FavTargetSheet(model: MusicViewModel, song: Song, onDismiss: () -> Unit) {
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val targets = model.favTargetsFor(song)
    // favDetail yields two flags in this order: mine for the BRASATIA account, platform for the
    // song's own source.
    val (mine, platform) = model.favDetail(song)
    // The level decides the heading, what a row tap does, and whether the combined row and the
    // default checkbox appear.
    val level = model.favLevel(song)
    // 只在还没收藏、从头选择目标时提供「设为默认」
    var setDefault by remember { mutableStateOf(false) }
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState, containerColor = Palette.bgElevated) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .navigationBarsPadding()
                .padding(bottom = 18.dp)
        ) {
            Text(if (level == FavLevel.NONE) "收藏到" else "收藏详情", color = Palette.textPrimary, fontSize = 16.sp,
                fontWeight = Bold)
            Spacer(Modifier.height(2.dp))
            // Blank parts are dropped so no stray separator shows; a song with only a name shows
            // just the name.
            Text(listOf(song.name, song.artist).filter { it.isNotBlank() }.joinToString(" · "),
                color = Palette.textMuted, fontSize = 11.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(10.dp))
            for (target in targets) {
                // Any target other than BRASATIA is read as the platform account.
                val faved = if (target == FavTarget.BRASATIA) mine else platform
                // Label, icon, subtitle and colour all flip on the same faved flag, so a filled
                // heart means already favourited on that account.
                MenuAction(
                    if (target == FavTarget.BRASATIA) "星海账号" else "${song.source.label}账号",
                    if (faved) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder,
                    if (faved) "已收藏 · 点按取消" else "未收藏 · 点按收藏",
                    if (faved) Palette.favSingle else Palette.textSecondary
                ) {
                    // 首次选择走 selectFavTarget（收藏后关闭）；收藏详情里逐个切换，面板保持打开
                    if (level == FavLevel.NONE) model.selectFavTarget(target, setDefault)
                    else model.toggleFavTarget(song, target)
                }
            }
            // Shown only with at least two targets and a level other than BOTH. It toggles just
            // the missing sides: with mine true and platform false, a tap makes one call, for
            // PLATFORM.
            if (targets.size >= 2 && level != FavLevel.BOTH) {
                MenuAction("两边都收藏", Icons.Rounded.FavoriteBorder, "星海和${song.source.short}各存一份", Palette.favBoth) {
                    if (!mine) model.toggleFavTarget(song, FavTarget.BRASATIA)
                    if (!platform) model.toggleFavTarget(song, FavTarget.PLATFORM)
                    // Unlike the per-account rows, this option closes the sheet itself.
                    onDismiss()
                }
            }
            // The checkbox exists only at NONE, where its value is handed to selectFavTarget.
            if (level == FavLevel.NONE) {
                // The whole row is clickable, so tapping the text also flips setDefault, the same
                // as tapping the box.
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable { setDefault = !setDefault },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Checkbox(
                        setDefault, { setDefault = it },
                        colors = CheckboxDefaults.colors(checkedColor = Palette.accent, uncheckedColor = Palette.textMuted)
                    )
                    Text("设为默认，以后直接收藏到所选账号", color = Palette.textSecondary, fontSize = 12.sp)
                }
            }
            // QQ 平台收藏要落到某个歌单，默认「我喜欢」
            if (song.source == MusicSource.QQ && FavTarget.PLATFORM in targets) {
                Spacer(Modifier.height(12.dp))
                Text("QQ 收藏到歌单", color = Palette.textSecondary, fontSize = 12.5.sp)
                Spacer(Modifier.height(7.dp))
                // Three states. While loading, a note shows. An empty list offers a manual load,
                // which is also what shows if a load returns nothing. Otherwise there is one chip
                // per directory.
                when {
                    model.qqFavDirsLoading -> Text("正在加载歌单…", color = Palette.textMuted, fontSize = 11.sp)
                    model.qqFavDirs.isEmpty() -> LbButton("加载歌单") { model.loadQqFavDirs() }
                    else -> FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        for (dir in model.qqFavDirs) {
                            // The selected chip is the one whose dirId equals model.qqFavDirId;
                            // picking a chip stores only the id.
                            PickChip(dir.name, dir.dirId == model.qqFavDirId) { model.selectQqFavDir(dir.dirId) }
                        }
                    }
                }
            }
        }
    }
}
