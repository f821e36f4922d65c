/*
 * Shared Compose building blocks for the music screens: a centered loading or status hint, a cover
 * image that falls back to a gradient placeholder, a favorite-state heart, a mini player bar with
 * a swipe-up gesture, a playlist card, a section title, two song-row variants and a user avatar.
 * CoverBox supplies the artwork for the mini player, playlist cards and song rows. FavIcon
 * supplies the heart in the full song row. The two-argument SongRow reads a MusicViewModel and
 * forwards to the full SongRow, and MiniPlayer also reads view-model state and calls its actions.
 * Beyond that, each composable keeps only its own remembered state, such as a load-failure flag, a
 * dialog flag or a drag offset.
 */
package com.brasatia.music.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.QueueMusic
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.brasatia.music.data.MusicSource
import com.brasatia.music.data.Playlist
import com.brasatia.music.data.Song
import com.brasatia.music.data.XhUser

/** 居中进度提示（Material3 圈动画）+ 文案 */
@Composable
internal fun CenterHint(loading: Boolean, text: String) {
    // Fills all available space, so the column sits in the middle both horizontally and
    // vertically.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The spinner and its 14dp gap appear only while loading; otherwise the text is
            // centered on its own.
            if (loading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(26.dp),
                    color = Palette.accent,
                    strokeWidth = 2.5.dp,
                )
                Spacer(Modifier.height(14.dp))
            }
            Text(text, color = Palette.textMuted, fontSize = 13.sp)
        }
    }
}

/** 唱片封面：封面为空或加载失败时显示渐变底色上的占位图标 */
@Composable
internal fun CoverBox(cover: String, size: Dp, radius: Dp = 10.dp, modifier: Modifier = Modifier) {
    // Keyed on cover, so a new URL resets the flag and gets a fresh load attempt instead of
    // inheriting an earlier failure.
    var failed by remember(cover) { mutableStateOf(false) }
    // 封面为空或加载失败 → 直接占位，不发起加载
    val showImage = cover.isNotBlank() && !failed
    // A solid background sits behind a real image. The gradient is used only behind the
    // placeholder icon.
    Box(
        modifier = modifier
            .size(size)
            .clip(RoundedCornerShape(radius))
            .then(
                if (showImage) Modifier.background(Palette.cardHigh)
                else Modifier.background(
                    Brush.linearGradient(
                        listOf(Palette.accent.copy(alpha = 0.3f), Palette.accent2.copy(alpha = 0.22f)))
                )
            ),
        contentAlignment = Alignment.Center,
    ) {
        if (showImage) {
            // onError sets failed, which makes showImage false on the next recomposition and swaps
            // in the icon. The same cover is not requested again until the cover string changes.
            AsyncImage(
                model = cover,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                onError = { failed = true },
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            // The icon scales with the box, e.g. a 52dp cover gets a 20.8dp note.
            Icon(Icons.Rounded.MusicNote, null, Modifier.size(size * 0.4f), Palette.textSecondary.copy(alpha = 0.9f))
        }
    }
}

/* ================= 收藏状态图标 =================
   图标语义统一为「❤ 已收藏 / 🤍 未收藏」，颜色区分收藏状态（两边都收藏 / 收藏到 1 个账号 / 未收藏）。 */
@Composable
internal fun FavIcon(level: FavLevel, modifier: Modifier = Modifier) {
    // SINGLE and BOTH share the filled heart and differ only in tint and content description.
    val isFav = level != FavLevel.NONE
    val icon = if (isFav) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder
    val desc = when (level) {
        FavLevel.BOTH -> "星海和平台都收藏了"
        FavLevel.SINGLE -> "已收藏到 1 个账号"
        FavLevel.NONE -> "未收藏"
    }
    val tint = when (level) {
        FavLevel.SINGLE -> Palette.favSingle
        FavLevel.BOTH -> Palette.favBoth
        FavLevel.NONE -> Palette.textMuted
    }
    Icon(icon, desc, modifier, tint)
}

/* ================= 迷你播放器 =================
   上滑超过阈值进入完整播放器；队列 / 播放暂停 / 下一首靠右。 */
@Composable
internal fun MiniPlayer(vm: MusicViewModel, onOpenPlayer: () -> Unit) {
    // Returns before composing anything when nothing is current, so the whole bar disappears. The
    // remembered dialog and drag state below then leave composition and start fresh when a song
    // appears again.
    val song = vm.current ?: return
    // Fraction of the track played, clamped to 0..1, e.g. position 30000 of duration 120000 gives
    // 0.25. A zero duration gives an empty bar instead of dividing by zero.
    val progress = if (vm.duration > 0) (vm.position.toFloat() / vm.duration).coerceIn(0f, 1f) else 0f

    var showQueue by remember { mutableStateOf(false) }
    if (showQueue) QueueDialog(vm, onDismiss = { showQueue = false })

    // pull is applied through graphicsLayer, so the bar follows the finger without triggering a
    // relayout.
    var pull by remember { mutableFloatStateOf(0f) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .graphicsLayer { translationY = pull }
            .pointerInput(Unit) {
                // 累计上滑距离，限制在 [-180, 0]
                var acc = 0f
                // acc restarts at every drag. On release the player opens only if the upward
                // travel exceeds 34dp in pixels (at density 2.75 that is 93.5 px), and the bar
                // snaps back whether or not it opened. A cancelled drag just snaps back.
                detectVerticalDragGestures(
                    onDragStart = { acc = 0f },
                    onDragEnd = {
                        if (acc < -(density * 34)) onOpenPlayer()
                        pull = 0f
                        acc = 0f
                    },
                    onDragCancel = {
                        pull = 0f
                        acc = 0f
                    },
                ) { _, dragAmount ->
                    acc = (acc + dragAmount).coerceIn(-180f, 0f)
                    // dragAmount is negative upward. Clamping to [-180, 0] means a downward drag
                    // never moves the bar and an upward one moves it at most 180 px.
                    pull = acc
                }
            }
            .background(Palette.bgElevated)
            .navigationBarsPadding(),
    ) {
        // A 2dp divider track; the inner box fills the progress fraction of its width with the
        // accent gradient.
        Box(Modifier.fillMaxWidth().height(2.dp).background(Palette.divider)) {
            Box(
                Modifier.fillMaxWidth(progress).height(2.dp)
                    .background(Brush.horizontalGradient(listOf(Palette.accent, Palette.accent2)))
            )
        }
        // A tap anywhere on the row opens the player, except on the icon buttons, which handle
        // their own clicks.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onOpenPlayer)
                .padding(start = 14.dp, top = 10.dp, end = 4.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CoverBox(song.cover, 44.dp, 9.dp)
            Spacer(Modifier.width(11.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    song.name,
                    color = Palette.textPrimary,
                    fontSize = 13.5.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(2.dp))
                // While preparing, the status text replaces the artist line. Otherwise the source
                // label and the quality are appended with " · " only when present.
                val metaText = if (vm.preparing) vm.prepareStatus
                else song.artist +
                    (vm.playingSource?.let { " · " + it.short } ?: "") +
                    (if (vm.playingQuality.isNotBlank()) " · " + vm.playingQuality else "")
                Text(metaText, color = Palette.textMuted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            IconButton(onClick = { showQueue = true }) {
                Icon(Icons.AutoMirrored.Rounded.QueueMusic, "播放队列", Modifier.padding(9.dp), Palette.textPrimary)
            }
            IconButton(onClick = { vm.toggle() }) {
                Icon(
                    if (vm.isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                    null, Modifier.size(28.dp), Palette.textPrimary,
                )
            }
            IconButton(onClick = { vm.playNext() }) {
                Icon(Icons.Rounded.SkipNext, "下一首", Modifier.padding(9.dp), Palette.textPrimary)
            }
        }
    }
}

/* ================= 歌单卡片 =================
   圆角封面 + 标题；songCount 大于 0 时显示曲目数。 */
@Composable
internal fun PlaylistCard(playlist: Playlist, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Column(
        modifier = modifier
            .width(116.dp)
            .clickable(onClick = onClick),
    ) {
        // The cover width matches the card width, which keeps the card a square image over its
        // title.
        CoverBox(playlist.cover, 116.dp, 12.dp)
        Spacer(Modifier.height(6.dp))
        // A blank name shows a fallback label, wrapping to at most two lines.
        Text(
            playlist.name.ifBlank { "未知歌单" },
            color = Palette.textPrimary,
            fontSize = 12.5.sp,
            fontWeight = Medium,
            lineHeight = 15.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
        // The count line and its spacer are omitted when songCount is zero or negative.
        if (playlist.songCount > 0) {
            Spacer(Modifier.height(2.dp))
            Text("${playlist.songCount} 首", color = Palette.textMuted, fontSize = 10.5.sp)
        }
    }
}

/* ================= 分区标题 ================= */

@Composable
internal fun SectionTitle(text: String) {
    Text(
        text,
        modifier = Modifier.padding(start = 20.dp, top = 16.dp, bottom = 8.dp),
        color = Palette.textPrimary,
        fontSize = 15.sp,
        fontWeight = SemiBold,
    )
}

/* ================= 歌曲行 =================
   左封面 + 中名/歌手 · 专辑 + 来源徽章；右时长 · 收藏。本地源不显示收藏。*/
@Composable
internal fun SongRow(
    song: Song,
    active: Boolean,
    loading: Boolean,
    favLevel: FavLevel,
    onClick: () -> Unit,
    onToggleFav: () -> Unit,
    /** 收藏图标右侧的“更多”按钮；null 不显示 */
    onMore: (() -> Unit)? = null,
) {
    // Local songs get no favorite button at all; the duration and the optional more button still
    // show.
    val isLocal = song.source == MusicSource.LOCAL
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(start = 20.dp, end = 8.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CoverBox(song.cover, 52.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    song.name.ifBlank { "未知歌曲" },
                    modifier = Modifier.weight(1f),
                    color = if (active) Palette.accent else Palette.textPrimary,
                    fontSize = 14.5.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.width(5.dp))
                SourceBadge(song.source, withLabel = true)
            }
            Spacer(Modifier.height(3.dp))
            // Blank parts are dropped before joining, so there is never a dangling separator. If
            // both are blank the line is empty.
            Text(
                listOf(song.artist, song.album).filter { it.isNotBlank() }.joinToString(" · "),
                color = Palette.textMuted,
                fontSize = 11.5.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.width(6.dp))
        // The spinner replaces the duration text, and the extra 10dp keeps it clear of the buttons
        // on its right.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = Palette.accent,
                strokeWidth = 2.dp,
            )
            Spacer(Modifier.width(10.dp))
        } else {
            Text(song.durationText, color = Palette.textMuted, fontSize = 11.sp)
        }
        if (!isLocal) {
            IconButton(onClick = onToggleFav) {
                FavIcon(favLevel, Modifier.size(19.dp))
            }
        }
        // The more button is composed only when a callback is supplied.
        if (onMore != null) {
            IconButton(onClick = onMore) {
                Icon(Icons.Rounded.MoreHoriz, "更多操作", Modifier.padding(9.dp), Palette.textPrimary)
            }
        }
    }
}

/** 搜索页的歌曲行：点按时把它所在的列表（搜索结果或热歌）作为播放队列。 */
@Composable
internal fun SongRow(song: Song, model: MusicViewModel) {
    // Matches both id and source, so a song with the same id from another source is not
    // highlighted.
    val playing = model.current?.id == song.id && model.current?.source == song.source
    // The queue is the list that contains this song, using equality. A song found in neither list
    // falls back to hotSongs.
    val list = if (song in model.results) model.results else model.hotSongs
    // The row shows its spinner only when it is the current song and the player is still
    // preparing.
    SongRow(song, playing, playing && model.preparing, model.favLevel(song),
        { model.playSong(song, list) },
        { model.toggleFavorite(song) }, { model.openSongMenu(song) })
}

/** 用户头像：有自定义头像显示图片（data:image base64），否则用户名首字渐变圆 */
@Composable
internal fun UserAvatar(user: XhUser?, size: Dp, fontSize: androidx.compose.ui.unit.TextUnit = 16.sp, modifier: Modifier = Modifier) {
    // 按头像数据缓存解码结果，避免每次重组重复解码
    val bitmap = remember(user?.avatar) {
        // A null user or avatar becomes an empty string, which fails the prefix check and skips
        // decoding.
        val avatarData = user?.avatar.orEmpty()
        if (avatarData.startsWith("data:image")) decodeAvatar(avatarData) else null
    }
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(Brush.linearGradient(listOf(Palette.accent, Palette.accent2))),
        contentAlignment = Alignment.Center,
    ) {
        // Falls back to the initial, or "?" without a user, when there is no data-URL avatar or
        // decoding returned null.
        if (bitmap != null) {
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = "头像",
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            Text(
                user?.initial ?: "?",
                color = Palette.textPrimary,
                fontSize = fontSize,
                fontWeight = Bold,
            )
        }
    }
}

/**
 * Decodes the payload of a data URL into a bitmap. Bad Base64 throws and is caught as null, and
 * bytes that BitmapFactory cannot decode also give null.
 */
private fun decodeAvatar(dataUrl: String): android.graphics.Bitmap? = try {
    // Everything after the first comma is the payload. The header before it is not checked beyond
    // the caller's "data:image" prefix, e.g. "data:image/png;base64,xyz" yields "xyz".
    val comma = dataUrl.indexOf(',')
    if (comma < 0) {
        null
    } else {
        val b64 = dataUrl.substring(comma + 1)
        val bytes = android.util.Base64.decode(b64, android.util.Base64.DEFAULT)
        android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }
} catch (e: Exception) { null }
