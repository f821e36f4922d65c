/*
 * Builds a bottom sheet of actions for one song, drawing its state from the view model and sending
 * each choice back to it. SongMenuSheet reads the song's source and favourite level, works out the
 * favourite row's title, description and tint, then shows a summary header followed by rows built
 * with MenuAction. Each action row calls one view-model method and then onDismiss, so the sheet
 * closes after any choice. Local songs get a block row and a note in place of the favourite and
 * download rows.
 */
package com.brasatia.music.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material.icons.rounded.Block
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.PlaylistAdd
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brasatia.music.data.MusicSource
import com.brasatia.music.data.Song

/** 单行操作：左侧图标 + 右侧文案与说明。 */
@Composable
internal fun MenuAction(
    title: String,
    icon: ImageVector,
    desc: String,
    iconTint: Color = Palette.textSecondary,
    onClick: () -> Unit
) {
    // Clip comes before clickable so the ripple stays inside the 12dp rounded shape; padding comes
    // after it so the vertical padding is part of the touch target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon has no content description, so screen readers rely on the title text next to
        // it.
        Icon(icon, null, Modifier.size(20.dp), tint = iconTint)
        Spacer(Modifier.width(14.dp))
        // Weight 1f gives the text column whatever width is left after the 20dp icon and the 14dp
        // spacer.
        Column(Modifier.weight(1f)) {
            Text(title, color = Palette.textPrimary, fontSize = 14.sp)
            Spacer(Modifier.height(1.dp))
            Text(desc, color = Palette.textMuted, fontSize = 11.sp)
        }
    }
}

/** 歌曲操作菜单。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SongMenuSheet(vm: MusicViewModel, song: Song, onDismiss: () -> Unit) {
    // Skipping the partial state makes the sheet open fully expanded, with no half-height stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val isLocal = song.source == MusicSource.LOCAL
    // This level drives the three when blocks below; favTitle and favTint name every level with no
    // else branch, so a new level must be added to both.
    val level = vm.favLevel(song)  // NONE / SINGLE / BOTH
    val isFav = level != FavLevel.NONE
    // 收藏行按真实收藏状态动态展示：未收藏「收藏」、单账号已收「收藏详情」、双账号已收「收藏详情」(高亮)
    val favTitle = when (level) {
        FavLevel.NONE -> "收藏"
        FavLevel.SINGLE -> "收藏详情 · 已收藏到 1 个账号"
        FavLevel.BOTH -> "收藏详情 · 晨帆和平台都收藏了"
    }
    // Any level other than NONE shares the description that points to the details view.
    val favDesc = when (level) {
        FavLevel.NONE -> "存到晨帆或平台账号"
        else -> "查看是哪个账号收藏了 / 分别取消或补齐"
    }
    val favTint = when (level) {
        FavLevel.NONE -> Palette.textSecondary
        FavLevel.SINGLE -> Palette.favSingle
        FavLevel.BOTH -> Palette.favBoth
    }
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState, containerColor = Palette.bgElevated) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .navigationBarsPadding()
                .padding(bottom = 18.dp)
        ) {
            // 歌曲摘要
            Row(verticalAlignment = Alignment.CenterVertically) {
                CoverBox(song.cover, 46.dp, 10.dp)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    // A blank name falls back to a placeholder instead of an empty line.
                    Text(song.name.ifBlank { "未知歌曲" }, color = Palette.textPrimary, fontSize = 15.sp,
                        fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Spacer(Modifier.height(2.dp))
                    // Blank parts are dropped before joining, so artist "A" with a blank album
                    // shows just "A", while two blanks join to "" and fall back to the
                    // placeholder.
                    Text(listOf(song.artist, song.album).filter { it.isNotBlank() }.joinToString(" · ").ifBlank { "未知歌手" },
                        color = Palette.textMuted, fontSize = 11.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            Spacer(Modifier.height(16.dp))

            // 下一首播放（所有歌曲都有）
            MenuAction("下一首播放", Icons.Rounded.PlaylistAdd, "插到当前歌后面") {
                // The view-model call runs first and onDismiss second, so the action is issued
                // before the sheet closes.
                vm.insertNext(song); onDismiss()
            }
            if (!isLocal) {
                // A filled heart shows for SINGLE or BOTH and an outline for NONE; the tint from
                // favTint tells the two saved levels apart.
                MenuAction(favTitle, if (isFav) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder, favDesc, iconTint = favTint) {
                    // The row calls toggleFavorite at every level, so what happens for an already
                    // saved song is decided inside the view model.
                    vm.toggleFavorite(song); onDismiss()
                }
                MenuAction("下载", Icons.Rounded.Download, "按设置里的下载音质保存") {
                    vm.download(song); onDismiss()
                }
            } else {
                // Local songs have no favourite or download row, so blocking is their only extra
                // action besides play-next.
                MenuAction("屏蔽这首", Icons.Rounded.Block, "从本地列表隐藏，可在屏蔽管理里加回来") {
                    vm.blockLocalSong(song); onDismiss()
                }
                Spacer(Modifier.height(6.dp))
                Text("本地文件不支持收藏和下载，可以直接播放或加入播放队列；铃声、录音等杂项音频可在此屏蔽",
                    color = Palette.textMuted, fontSize = 11.sp, lineHeight = 16.sp)
            }
        }
    }
}
