/*
 * Builds the home screen in Jetpack Compose. A fixed outer column holds a scrolling body and a
 * mini player pinned below it. The body has a header, a search entry, quick shortcuts and a tab
 * toolbar, then either the recommendation section or the user's platform library. The screen
 * sections read state from the shared MusicViewModel and pass clicks back to it, which handles
 * navigation and loading; this code only decides what to show. The toolbar's segment bar writes
 * homeTabIndex through setHomeTab, which picks the section. The platform picker writes
 * homePlatform, which both sections read. Loading starts from LaunchedEffect blocks when a section
 * enters composition.
 */
package com.brasatia.music.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateIntAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.LibraryMusic
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.boundsInParent
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brasatia.music.data.MusicSource
import com.brasatia.music.data.PlatformApi
import kotlin.math.roundToInt

/**
 * Shows the title, plus a subtitle with the user's nickname when model.user is non-null or a fixed
 * tagline when it is null. The account button branches the same way: a guest sees a person icon
 * and goes to Screen.LOGIN. A signed-in user sees their avatar, and favorites are refreshed before
 * navigating to Screen.FAVORITES.
 */
@Composable
private fun HomeHeader(model: MusicViewModel, onOpenSettings: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 20.dp, end = 10.dp, top = 10.dp, bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Taking the leftover width with weight(1f) pushes the two icon buttons to the right edge,
        // however long the subtitle is.
        Column(modifier = Modifier.weight(1f)) {
            Text("星海音乐", color = Palette.textPrimary, fontSize = 26.sp, fontWeight = FontWeight.Bold, letterSpacing = (-0.5).sp)
            Spacer(Modifier.height(2.dp))
            Text(
                model.user?.let { "${it.nickname} · 已登录" } ?: "多平台音源 · 本地解密",
                color = Palette.textMuted,
                fontSize = 11.sp,
            )
        }
        IconButton(onClick = {
            if (model.user == null) model.go(Screen.LOGIN)
            else {
                model.refreshFavorites()
                model.go(Screen.FAVORITES)
            }
        }) {
            if (model.user == null) Icon(Icons.Rounded.Person, contentDescription = "登录", modifier = Modifier.size(23.dp), tint = Palette.textSecondary)
            else UserAvatar(model.user, 30.dp, 13.sp)
        }
        IconButton(onClick = onOpenSettings) {
            Icon(Icons.Rounded.Settings, contentDescription = null, modifier = Modifier.size(23.dp), tint = Palette.textSecondary)
        }
    }
}

/**
 * Entry point for the home route. The caller supplies only the settings action; everything else
 * goes through vm.
 */
@Composable
fun HomeScreen(vm: MusicViewModel, onOpenSettings: () -> Unit) {
    // Keyed on Unit, so it runs once each time the screen enters composition. It loads only when
    // both recommendation lists are empty, so coming back to home does not refetch data the view
    // model still holds.
    LaunchedEffect(Unit) { if (vm.recPlaylists.isEmpty() && vm.recSongs.isEmpty()) vm.loadRecommend() }
    // The outer column does not scroll, so the weighted inner column takes all the height the
    // MiniPlayer leaves and scrolls by itself while the player stays at the bottom.
    Column(Modifier.fillMaxSize().background(Palette.bg).systemBarsPadding()) {
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                HomeHeader(vm, onOpenSettings)
                Spacer(Modifier.height(14.dp))
                SearchEntry(vm)
                Spacer(Modifier.height(10.dp))
                QuickRow(vm)
                Spacer(Modifier.height(18.dp))
                HomeToolbar(vm)

                // Index 1 is the second label ("我的歌单") of the toolbar's segment bar. Any other
                // value, including 0, shows recommendations.
                if (vm.homeTabIndex == 1) MyLibrary(vm) else HomeRecommend(vm)
                Spacer(Modifier.height(26.dp))
            }
        MiniPlayer(vm) { vm.openPlayer() }
    }
}

/**
 * Four chips of equal weight. Only the favorites chip gets accent colouring, and only when a user
 * is signed in. It uses the same login gate as the header's account button.
 */
@Composable
private fun QuickRow(model: MusicViewModel) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        QuickChip(Icons.Rounded.Favorite, "收藏", model.user != null, Modifier.weight(1f)) {
            if (model.user == null) model.go(Screen.LOGIN) else { model.refreshFavorites(); model.go(Screen.FAVORITES) }
        }
        QuickChip(Icons.Rounded.History, "历史", false, Modifier.weight(1f)) { model.go(Screen.HISTORY) }
        QuickChip(Icons.Rounded.LibraryMusic, "本地", false, Modifier.weight(1f)) { model.openLocalMusic() }
        QuickChip(Icons.Rounded.Download, "下载", false, Modifier.weight(1f)) { model.go(Screen.DOWNLOAD_HISTORY) }
    }
}

/**
 * The RowScope receiver lets callers pass Modifier.weight. Clip comes before background and
 * clickable, so the fill and the ripple both follow the rounded corners. Padding after clickable
 * keeps the whole padded area tappable.
 */
@Composable
private fun RowScope.QuickChip(icon: ImageVector, label: String, accent: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Column(
        modifier.clip(RoundedCornerShape(14.dp)).background(Palette.card)
            .clickable(onClick = onClick).padding(vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = if (accent) Palette.accent else Palette.textSecondary)
        Spacer(Modifier.height(6.dp)); Text(label, color = if (accent) Palette.accent else Palette.textSecondary, fontSize = 11.5.sp, fontWeight = if (accent) FontWeight.Medium else FontWeight.Normal)
    }
}

/**
 * Not an input field: the whole rounded row is one tap target that calls openSearch. The small
 * text on the right reads model.source, not homePlatform.
 */
@Composable
private fun SearchEntry(model: MusicViewModel) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 20.dp).clip(RoundedCornerShape(14.dp)).background(Palette.card)
            .clickable { model.openSearch() }.padding(horizontal = 14.dp, vertical = 13.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Rounded.Search, contentDescription = null, modifier = Modifier.size(20.dp), tint = Palette.textMuted)
        Spacer(Modifier.width(9.dp))
        Text("搜索歌曲、歌手、专辑", color = Palette.textMuted, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Text(model.source.short, color = Palette.textMuted, fontSize = 10.5.sp)
    }
}

@Composable
private fun HomeToolbar(model: MusicViewModel) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp), verticalAlignment = Alignment.CenterVertically) {
        // The index passed back is the label's position, so 0 means "发现" and 1 means "我的歌单",
        // matching the check in HomeScreen.
        SegmentBar(listOf("发现", "我的歌单"), model.homeTabIndex) { model.setHomeTab(it) }
        Spacer(Modifier.weight(1f))
        PlatformPicker(model)
    }
}

/** 分段切换条：选中项下面有一块跟着位置和宽度动画滑动的高亮底色。 */
@Composable
private fun SegmentBar(items: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    // Needed to turn the measured pixel widths and heights into Dp for the highlight block.
    val density = LocalDensity.current
    // 每个分段在 Row 中的位置，量到之后才能画出高亮块
    val bounds = remember { mutableStateListOf<Rect>() }
    Box(Modifier.clip(RoundedCornerShape(11.dp)).background(Palette.card).padding(3.dp)) {
        // This is null until the selected segment has reported its bounds, so the first frame has
        // no highlight. The onGloballyPositioned write into the snapshot list then triggers
        // recomposition, and the block appears.
        val target = bounds.getOrNull(selected)
        if (target != null) {
            // animateIntAsState starts at its first target, so nothing slides on first display. On
            // a tab change, left and width each animate over 280 ms from the old segment's pixel
            // values to the new one's.
            val tx by animateIntAsState(target.left.roundToInt(), tween(280), label = "segX")
            val tw by animateIntAsState(target.width.roundToInt(), tween(280), label = "segW")
            // Declared before the Row, so it is drawn underneath the labels. The lambda form of
            // offset reads tx during placement rather than composition.
            Box(
                Modifier.offset { IntOffset(tx, 0) }
                    .width(with(density) { tw.toDp() })
                    // The bar sits in a scrolling column, so there is no height to fill: the
                    // block takes the measured segment's height.
                    .height(with(density) { target.height.toDp() })
                    .clip(RoundedCornerShape(8.dp))
                    .background(Palette.accent.copy(alpha = 0.18f))
            )
        }
        Row {
            items.forEachIndexed { index, label ->
                val isSelected = index == selected
                // Each segment animates its own text colour, so the old label fades out while the
                // new one fades in.
                val fg by animateColorAsState(
                    if (isSelected) Palette.accent else Palette.textSecondary,
                    tween(240),
                    label = "segFg",
                )
                // boundsInParent is measured relative to the Row. The Row and the highlight box
                // are both placed at the padded Box's content origin, so those coordinates line up
                // directly with the highlight's offset.
                Box(
                    Modifier
                        .onGloballyPositioned { co ->
                            val rect = co.boundsInParent()
                            // A segment that lays out again overwrites its own slot, and a new one
                            // is appended only when its index equals the list size. An index past
                            // the end is ignored, so every Rect stays at its segment's position.
                            if (bounds.size > index) bounds[index] = rect
                            else if (bounds.size == index) bounds.add(rect)
                        }
                        .clip(RoundedCornerShape(8.dp))
                        .clickable { onSelect(index) }
                        .padding(horizontal = 13.dp, vertical = 6.dp),
                ) {
                    // The weight switch can change the label's width. The resulting re-layout
                    // reports new bounds, and the highlight width follows.
                    Text(label, color = fg, fontSize = 12.5.sp, fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal)
                }
            }
        }
    }
}

/** 用户自己平台账号下的歌单/收藏。带一枚心形角标醒目标出「我喜欢的音乐」，和普通歌单区分开。 */
@Composable
internal fun UserPlaylistCard(playlist: PlatformApi.UserPlaylist, onClick: () -> Unit) {
    // The fixed 116 dp column width matches the cover size, so the title wraps under the cover
    // instead of widening the card.
    Column(Modifier.width(116.dp).clickable(onClick = onClick)) {
        Box {
            CoverBox(playlist.cover, 116.dp, 12.dp)
            // The heart badge appears only for playlists flagged isLiked, pinned to the cover's
            // top-right corner.
            if (playlist.isLiked) {
                Box(
                    Modifier.align(Alignment.TopEnd).padding(6.dp).size(20.dp).clip(CircleShape)
                        .background(Palette.accent.copy(alpha = 0.92f)),
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Rounded.Favorite, contentDescription = null, modifier = Modifier.size(11.dp), tint = Color.White) }
            }
        }
        Spacer(Modifier.height(6.dp))
        // Blank or whitespace-only names fall back to a placeholder title.
        Text(playlist.name.ifBlank { "未知歌单" }, color = Palette.textPrimary, fontSize = 12.5.sp, fontWeight = FontWeight.Medium,
            lineHeight = 15.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.height(2.dp))
        // Liked playlists get the "我喜欢的音乐" prefix before the song count; other playlists show the
        // count alone.
        Text(if (playlist.isLiked) "我喜欢的音乐 · ${playlist.songCount} 首" else "${playlist.songCount} 首", color = Palette.textMuted, fontSize = 10.5.sp,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * A message card with an optional button. When action is null, no button is drawn and onAction can
 * never fire, so callers pass an empty lambda.
 */
@Composable
private fun LibraryHint(title: String, desc: String, action: String?, onAction: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 20.dp).clip(RoundedCornerShape(16.dp))
            .background(Palette.card).padding(horizontal = 16.dp, vertical = 18.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Rounded.LibraryMusic, contentDescription = null, modifier = Modifier.size(17.dp), tint = Palette.textMuted)
            Spacer(Modifier.width(8.dp))
            Text(title, color = Palette.textPrimary, fontSize = 13.5.sp, fontWeight = FontWeight.Medium)
        }
        Spacer(Modifier.height(6.dp))
        Text(desc, color = Palette.textMuted, fontSize = 11.5.sp, lineHeight = 17.sp)
        if (action != null) {
            Spacer(Modifier.height(12.dp))
            Box(
                Modifier.clip(RoundedCornerShape(10.dp)).background(Palette.accent.copy(alpha = 0.16f))
                    .clickable(onClick = onAction).padding(horizontal = 14.dp, vertical = 7.dp),
            ) {
                Text(action, color = Palette.accent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/* ---------------- 平台切换 -------------------- */
/** 首页平台切换：推荐和「我的歌单」都读 homePlatform。 */
@Composable private fun PlatformPicker(model: MusicViewModel) {
    // Menu open state is local to this composable and starts closed again whenever the picker
    // re-enters composition.
    var expanded by remember { mutableStateOf(false) }
    val current = model.homePlatform
    Box {
        Row(
            Modifier.clip(RoundedCornerShape(11.dp)).background(Palette.card).clickable { expanded = true }
                .padding(start = 11.dp, top = 7.dp, end = 7.dp, bottom = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A small dot in the current platform's tint colour sits before its short name.
            Box(Modifier.size(6.dp).clip(CircleShape).background(current.tint))
            Spacer(Modifier.width(6.dp)); Text(current.short, color = Palette.textSecondary, fontSize = 12.sp)
            Icon(Icons.Rounded.KeyboardArrowDown, contentDescription = null, modifier = Modifier.size(16.dp), tint = Palette.textMuted)
        }
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            modifier = Modifier
                .clip(RoundedCornerShape(14.dp))
                .background(Palette.cardHigh),
            offset = DpOffset(0.dp, 6.dp),
        ) {
            // Lists only MusicSource.ONLINE. Choosing an entry calls setHomePlatform, then closes
            // the menu. The current platform is shown in the accent colour with a check mark.
            MusicSource.ONLINE.forEach { src ->
                DropdownMenuItem(
                    text = { Text(src.short, color = if (src == current) Palette.accent else Palette.textPrimary) },
                    onClick = { model.setHomePlatform(src); expanded = false },
                    trailingIcon = { if (src == current) Icon(Icons.Rounded.Check, contentDescription = null, tint = Palette.accent) },
                )
            }
        }
    }
}

/* ---------------- 推荐 -------------------- */
@Composable
private fun HomeRecommend(model: MusicViewModel) {
    // The spinner shows only while loading with both lists empty. A reload that already has data
    // keeps showing the old content, and the early return skips everything below.
    if (model.recLoading && model.recPlaylists.isEmpty() && model.recSongs.isEmpty()) {
        Box(Modifier.fillMaxWidth().height(180.dp), contentAlignment = Alignment.Center) {
            CenterHint(true, "加载${model.homePlatform.short}推荐…")
        }
        return
    }
    val playlists = model.recPlaylists
    // Playlists take precedence: songs are listed only when no playlists came back. Both layouts
    // share recTitle as the heading.
    if (playlists.isNotEmpty()) {
        SectionTitle(model.recTitle)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp), contentPadding = PaddingValues(horizontal = 20.dp)) {
            // Item keys are playlist ids, which keeps each card's state through list updates.
            // LazyRow requires those ids to be unique.
            items(playlists, key = { it.id }) { pl ->
                PlaylistCard(pl) { model.openPlaylist(pl) }
            }
        }
    } else if (model.recSongs.isNotEmpty()) {
        SectionTitle(model.recTitle)
        Column {
            model.recSongs.forEach { song ->
                val playing = model.current?.id == song.id && model.current?.source == song.source
                // A tap makes the whole recommendation list the queue and starts playing the
                // tapped song within it.
                SongRow(song, playing, playing && model.preparing, model.favLevel(song),
                    { model.queue = model.recSongs; model.playSong(song, model.recSongs) },
                    { model.toggleFavorite(song) }, { model.openSongMenu(song) })
            }
        }
    } else {
        // Empty state, reached when loading has finished with no playlists and no songs. It points
        // the user to search.
        Spacer(Modifier.height(14.dp))
        LibraryHint(
            title = "${model.homePlatform.short}暂无推荐内容",
            desc = "换个平台试试，或者直接搜索歌曲。",
            action = "去搜索",
            onAction = { model.openSearch() }
        )
    }
}

/* ---------------- 我的歌单 -------------------- */
@Composable
private fun MyLibrary(model: MusicViewModel) {
    val homePlatform = model.homePlatform
    val logged = model.isPlatformLoggedIn(homePlatform)
    // Keyed on platform and login state, so it reloads when the user switches platform or signs
    // in. It does nothing while signed out.
    LaunchedEffect(homePlatform, logged) { if (logged) model.loadHomeLibrary() }

    // While true, the import sheet is shown; its dismiss callback sets the flag back to false.
    var kgImport by remember { mutableStateOf(false) }
    if (kgImport) KgImportSheet(model) { kgImport = false }

    Spacer(Modifier.height(14.dp))
    // 酷狗：歌单读不到时可以改用分享链接导入
    if (homePlatform == MusicSource.KG) {
        // This import prompt shows only for KG, above whichever branch the when below picks.
        Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("歌单读不到？用分享链接导入", color = Palette.textMuted, fontSize = 11.5.sp, modifier = Modifier.weight(1f))
            Text("导入", color = Palette.accent, fontSize = 11.5.sp, fontWeight = FontWeight.Medium,
                modifier = Modifier.clip(RoundedCornerShape(10.dp)).background(Palette.accent.copy(alpha = 0.14f))
                    .clickable { kgImport = true }.padding(horizontal = 10.dp, vertical = 5.dp))
        }
        Spacer(Modifier.height(8.dp))
    }

    when {
        // Order decides the result. QS and KW always get a fixed hint, even when signed in. Next
        // comes the login check. A spinner shows only when nothing is cached yet, so loading wins
        // over a stale error. The error comes next, then the list. Example: signed in, not
        // loading, no error and zero playlists falls through to the final empty hint.
        homePlatform == MusicSource.QS ->
            LibraryHint(
                title = "汽水不支持登录",
                desc = "汽水已停止支持账号登录与收藏，搜索和播放照常可用。想读自己的歌单可以切到网易云或酷狗。",
                action = null, onAction = {},
            )

        homePlatform == MusicSource.KW ->
            LibraryHint(
                title = "酷我没有网页版歌单",
                desc = "这个平台不开放网页版个人歌单，搜索、播放、收藏都照常用。想读自己的歌单可以切到网易云或酷狗；账号信息可在设置里手动导入 CK。",
                action = null, onAction = {},
            )

        !logged -> {
            // QQ gets cookie-import wording, but both variants of the button call
            // startPlatformLogin with the current platform.
            val isQQ = homePlatform == MusicSource.QQ
            LibraryHint(
                title = if (isQQ) "导入 QQ 的 CK" else "还没登录${homePlatform.short}",
                desc = if (isQQ) "QQ 网页登录在手机上通常走不通。到 y.qq.com 网页版登录后复制整段 Cookie 粘进来，就能读「我喜欢」和收藏歌单；Cookie 只加密存在本机。"
                       else "登录后这里会显示你自己平台的歌单和「我喜欢的音乐」，Cookie 只保存在本机。",
                action = if (isQQ) "导入 CK" else "登录${homePlatform.short}",
                onAction = { model.startPlatformLogin(homePlatform) },
            )
        }

        model.platformLibLoading && model.platformPlaylists.isEmpty() ->
            Box(Modifier.fillMaxWidth().height(150.dp), contentAlignment = Alignment.Center) {
                CenterHint(true, "读取${homePlatform.short}歌单…")
            }

        // The message comes straight from the view model. Retry reruns the same loadHomeLibrary
        // call as the LaunchedEffect above.
        model.platformLibError != null -> {
            LibraryHint(
                title = "读取失败",
                desc = model.platformLibError!!,
                action = "重试",
                onAction = { model.loadHomeLibrary() },
            )
        }

        model.platformPlaylists.isNotEmpty() -> {
            Row(Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The count heading is followed by a "全部" link that opens the full library for
                // this platform.
                Text("${model.platformPlaylists.size} 个歌单 · 本地读取",
                    color = Palette.textMuted, fontSize = 11.sp, modifier = Modifier.weight(1f))
                Text("全部", color = Palette.textSecondary, fontSize = 11.5.sp,
                    modifier = Modifier.clip(RoundedCornerShape(10.dp)).clickable { model.openPlatformLibrary(homePlatform) }.padding(horizontal = 9.dp, vertical = 4.dp))
            }
            LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp), contentPadding = PaddingValues(horizontal = 20.dp)) {
                // Each card is opened with the homePlatform captured in this composition, so the
                // playlist is tied to the platform that listed it.
                items(model.platformPlaylists, key = { it.id }) { up ->
                    UserPlaylistCard(up) { model.openPlatformPlaylist(up, homePlatform) }
                }
            }
        }

        else ->
            LibraryHint(
                title = "这个账号还没有歌单",
                desc = "在${homePlatform.short}里建一个歌单，回来就能看到。",
                action = null,
                onAction = {},
            )
    }
}
