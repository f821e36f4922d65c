/*
 * Renders a vertically scrolling lyrics board in Compose. LyricsView derives the current line
 * index from the playback position and draws every line through LyricRow, which reports its top
 * and height into shared maps. A scroll effect waits for those maps to hold the current line, then
 * centers that line in the viewport. While playing, a frame clock ticks so the active line's
 * word-progress clip redraws every frame. Any touch pushes a hold time forward that pauses
 * animated auto-scroll for four seconds, and tapping a line with a positive start clears the hold
 * and seeks.
 */
package com.brasatia.music.ui

import android.os.SystemClock
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brasatia.music.data.LyricLine
import com.brasatia.music.data.Lyrics
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlin.math.abs
import androidx.compose.animation.core.FastOutSlowInEasing

/**
 * Draws one lyric line and its optional translation; size, alpha and offset all depend on whether
 * the line is active and how far it is from the active index.
 */
@Composable
private fun LyricRow(
    line: LyricLine,
    active: Boolean,
    distance: Int,
    wordMode: Boolean,
    scale: Float,
    progress: () -> Float,
    onLayout: (top: Int, height: Int) -> Unit,
    onClick: () -> Unit,
) {
    // Animates from 0 to 1 over 340 ms when the line becomes active and back to 0 when it leaves,
    // so a line that just lost focus shrinks gradually.
    val appear by animateFloatAsState(
        targetValue = if (active) 1f else 0f,
        animationSpec = tween(340, easing = FastOutSlowInEasing),
        label = "lyricAppear",
    )
    // Sizes grow with scale, e.g. scale 1.2 gives 20.4 sp text with a 28.968 sp line height.
    val lineSize = 17f * scale
    val transSize = 11.5f * scale
    // Remembered per size, so a new style is built only when scale changes.
    val mainStyle = remember(lineSize) {
        TextStyle(
            fontSize = lineSize.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
            lineHeight = (lineSize * 1.42f).sp, platformStyle = PlatformTextStyle(includeFontPadding = false),
        )
    }
    // Only the active line gets the accent glow shadow.
    val haloStyle = if (active) mainStyle.copy(
        shadow = Shadow(Palette.accent.copy(alpha = 0.30f), Offset.Zero, 22f),
    ) else mainStyle
    val transStyle = remember(transSize) {
        TextStyle(
            fontSize = transSize.sp, textAlign = TextAlign.Center,
            lineHeight = (transSize * 1.35f).sp, platformStyle = PlatformTextStyle(includeFontPadding = false),
        )
    }
    val interaction = remember { MutableInteractionSource() }
    // Resets to 1 when the text changes and is updated from onTextLayout, so it always holds the
    // last measured line count.
    var lines by remember(line.text) { mutableIntStateOf(1) }
    // Capped at 6, so lines farther away stop shrinking and dimming.
    val d = distance.coerceIn(0, 6)
    val baseScale = 1f + appear * 0.05f
    // Each step away lowers alpha by 0.11, e.g. distance 3 gives 0.67; with d at most 6 the lowest
    // value is 0.34, so the 0.30 floor is never reached.
    val dim = if (active) 1f else (1f - d * 0.11f).coerceIn(0.30f, 1f)
    // 逐字染色只用于单行的当前行
    val wordStyled = active && wordMode && lines == 1
    Column(
        modifier = Modifier.fillMaxWidth()
            .onGloballyPositioned { coords ->
                val top = coords.parentLayoutCoordinates?.localPositionOf(coords, Offset.Zero)?.y ?: 0f
                // The top is measured in the parent column's coordinates and includes the leading
                // spacer, which is the space the scroll offset uses.
                onLayout(top.toInt(), coords.size.height)
            }
            .graphicsLayer {
                // Shrinks 1.4% per step of distance; an inactive line at distance 3 with appear at
                // 0 is drawn at 0.958.
                scaleX = baseScale - d * 0.014f
                scaleY = baseScale - d * 0.014f
                // The active line rises 14 dp into place while its alpha goes from 0.45 to 1 as
                // appear reaches 1.
                translationY = if (active) (1f - appear) * 14.dp.toPx() else 0f
                alpha = if (active) 0.45f + appear * 0.55f else dim
            }
            .clickable(interactionSource = interaction, indication = null) { onClick() }
            .padding(horizontal = 26.dp, vertical = 9.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A 30% alpha base copy sits under a full-color copy that is clipped by progress; if the
        // top copy wraps, lines changes and the row falls back to the plain branch.
        if (wordStyled) {
            Box(contentAlignment = Alignment.Center) {
                Text(
                    line.text, color = Palette.textPrimary.copy(alpha = 0.30f),
                    textAlign = TextAlign.Center, style = haloStyle,
                )
                Text(
                    line.text, color = Palette.textPrimary,
                    textAlign = TextAlign.Center, style = haloStyle,
                    onTextLayout = { lines = it.lineCount },
                    // 高亮层按进度从左向右裁出
                    modifier = Modifier.drawWithContent {
                        // Above 0.999 the line is drawn whole, e.g. p 0.4 on a 300 px width clips
                        // at 120 px, and at 0.001 or below nothing is drawn, so only the dim base
                        // shows.
                        val p = progress().coerceIn(0f, 1f)
                        when {
                            p >= 0.999f -> drawContent()
                            p > 0.001f -> clipRect(0f, 0f, size.width * p, size.height) {
                                this@drawWithContent.drawContent()
                            }
                        }
                    },
                )
            }
        } else {
            // Shown when word coloring is off, the line is inactive or the text wraps; it is
            // capped at four lines with an ellipsis.
            Text(
                line.text,
                color = if (active) Palette.textPrimary else Palette.textMuted.copy(alpha = 0.62f),
                textAlign = TextAlign.Center, style = haloStyle,
                overflow = TextOverflow.Ellipsis, maxLines = 4,
                onTextLayout = { lines = it.lineCount },
            )
        }
        // A blank translation adds neither spacer nor text.
        if (line.trans.isNotBlank()) {
            Spacer(Modifier.height(3.dp))
            Text(
                line.trans,
                color = if (active) Palette.textSecondary else Palette.textMuted.copy(alpha = 0.45f),
                textAlign = TextAlign.Center, style = transStyle,
                overflow = TextOverflow.Ellipsis, maxLines = 3,
            )
        }
    }
}

/**
 * 竖向滚动的歌词板。
 *
 * 当前行的中线自动滚到视口中线；上下各留半个视口高的空白，首尾行也能居中。
 * 逐字进度染色由帧时钟驱动重绘。
 */
@Composable
fun LyricsView(
    lyrics: List<LyricLine>,
    position: State<Long>,
    positionNow: () -> Long,
    isPlaying: Boolean,
    wordMode: Boolean,
    scale: Float,
    onSeek: (Long) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Returns before any state is remembered, so an empty list only shows the placeholder.
    if (lyrics.isEmpty()) {
        Box(modifier, contentAlignment = Alignment.Center) {
            Text("纯音乐，请欣赏", color = Palette.textMuted, fontSize = 13.sp)
        }
        return
    }

    // Readers recompose only when the index returned by indexAt changes, not on every position
    // tick.
    val index = remember(lyrics) { derivedStateOf { Lyrics.indexAt(lyrics, position.value) } }

    // 播放中每帧更新 frame，驱动词级进度重绘。
    val frame = remember { mutableLongStateOf(0L) }
    // Restarts when isPlaying changes; when paused, frame stops changing, so the progress clip no
    // longer redraws every frame.
    LaunchedEffect(isPlaying) {
        if (!isPlaying) return@LaunchedEffect
        while (true) withFrameMillis { frame.longValue = it }
    }

    BoxWithConstraints(modifier, propagateMinConstraints = false) {
        val viewH = constraints.maxHeight.toFloat()
        // Half the viewport height, used for the top and bottom spacers.
        val pad = with(LocalDensity.current) { (viewH / 2f).toDp() }
        val scroll = rememberScrollState()
        // Keyed by row index and cleared for new lyrics; filled by each row's onLayout.
        val tops = remember(lyrics) { mutableStateMapOf<Int, Int>() }
        val heights = remember(lyrics) { mutableStateMapOf<Int, Int>() }
        // 用户手动浏览后，短暂停住自动滚动；hold[0] 是自动滚动恢复的时刻。
        val hold = remember { longArrayOf(0) }
        // Stays false until the first target is applied, so the first placement jumps instead of
        // animating.
        var anchored by remember(lyrics) { mutableStateOf(false) }
        val idxState = rememberUpdatedState(index.value)

        // 目标偏移 = 行的中线落到视口中线，越界会被 coerceIn 夹住。
        // 首次直接跳到位，之后仅在停靠窗之外做动画滚动。
        LaunchedEffect(lyrics, viewH) {
            // collectLatest cancels the wait for an earlier index if the index moves before that
            // row has been measured.
            snapshotFlow { idxState.value }.collectLatest { i ->
                val top = snapshotFlow { tops.get(i) }.filterNotNull().first()
                // A missing height counts as 0, so the line's top edge is centered.
                val h = heights.get(i) ?: 0
                // E.g. top 900, height 60 and viewport 800 give 900 + 30 - 400 = 530, which is
                // then clamped to the scroll range.
                val target = (top + h / 2f - viewH / 2f).toInt()
                    .coerceIn(0, scroll.maxValue.coerceAtLeast(0))
                if (!anchored) { scroll.scrollTo(target); anchored = true }
                else if (SystemClock.elapsedRealtime() >= hold[0]) {
                    // A target skipped during the hold is not replayed when the hold ends; the
                    // next index change scrolls again.
                    scroll.animateScrollTo(target, tween(380))
                }
            }
        }

        // 监听而非拦截：不消费事件，逐行 clickable 照常收到点击。
        // 有手指按下时，自动滚动暂停 4 秒。
        Column(
            Modifier
                .fillMaxSize()
                .pointerInput(Unit) {
                    awaitPointerEventScope {
                        while (true) {
                            // Every event that has a pressed pointer, moves included, renews the
                            // hold, so it lasts until 4 s after the last pressed event.
                            val e = awaitPointerEvent(PointerEventPass.Initial)
                            if (e.changes.any { it.pressed }) {
                                hold[0] = SystemClock.elapsedRealtime() + 4000L
                            }
                        }
                    }
                }
                .verticalScroll(scroll),
        ) {
            Spacer(Modifier.height(pad))
            val now = index.value
            lyrics.forEachIndexed { i, line ->
                key(i) {
                    LyricRow(
                        line = line,
                        active = i == now,
                        distance = abs(i - now),
                        wordMode = wordMode,
                        scale = scale,
                        progress = { frame.longValue; Lyrics.progressOf(line, positionNow()) },
                        onLayout = { top, h -> tops.put(i, top); heights.put(i, h) },
                        onClick = {
                            if (line.startMs > 0) {
                                // Clearing the hold lets the scroll to the seeked line animate at
                                // once; lines starting at 0 ms ignore taps.
                                hold[0] = 0
                                onSeek(line.startMs)
                            }
                        },
                    )
                }
            }
            // Gives the last line enough room below to reach the viewport center.
            Spacer(Modifier.height(pad))
        }
    }
}
