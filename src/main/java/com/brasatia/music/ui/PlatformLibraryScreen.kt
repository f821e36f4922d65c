/*
 * Renders a full-screen view of the user's playlists from one music platform, using only state
 * held by the view model. It picks a source, with WY as the fallback, and draws a header with a
 * back button and a subtitle. It then picks exactly one body: a login hint, a loading hint, an
 * error, the playlist list, or an empty hint. Each row passes its tap back to
 * vm.openPlatformPlaylist along with the same source. The screen keeps no state of its own and
 * redraws whenever those view model fields change.
 */
package com.brasatia.music.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.rounded.KeyboardArrowRight
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brasatia.music.data.MusicSource
import com.brasatia.music.data.PlatformApi

/**
 * 平台音乐库页：只读浏览已登录平台的“我的歌单”。
 */
@Composable
fun PlatformLibraryScreen(vm: MusicViewModel, onBack: () -> Unit) {
    // Falls back to WY when no source is set, so the title, the login check and row taps always
    // have a source.
    val source = vm.platformLibSource ?: MusicSource.WY
    // Read once per composition; it controls both the header subtitle and the first branch of the
    // body below.
    val loggedIn = vm.isPlatformLoggedIn(source)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Palette.bg)
            .statusBarsPadding()
            .navigationBarsPadding()
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 8.dp, top = 6.dp, end = 20.dp, bottom = 2.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
            }
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "我的歌单 · " + source.short,
                    color = Palette.textPrimary, fontSize = 18.sp
                )
                // The count appears only when logged in; for example, three playlists give "3 个歌单
                // · 本地读取".
                Text(
                    if (loggedIn) vm.platformPlaylists.size.toString() + " 个歌单 · 本地读取" else "未登录",
                    color = Palette.textMuted, fontSize = 11.sp
                )
            }
        }

        when {
            // Branch order matters: login is checked before loading and error, so a logged-out
            // user sees only the login hint, and the list appears only when nothing is loading and
            // no error is set.
            !loggedIn -> CenterHint(false, "请先在设置里登录" + source.short)
            vm.platformLibLoading -> CenterHint(true, "读取" + source.short + "歌单…")
            // The non-null assertion depends on the null check in this same branch condition.
            vm.platformLibError != null -> CenterHint(false, vm.platformLibError!!)
            vm.platformPlaylists.isNotEmpty() -> {
                LazyColumn(contentPadding = PaddingValues(top = 4.dp, bottom = 12.dp)) {
                    // Keying rows by playlist id keeps each row's identity when the list changes;
                    // LazyColumn requires these keys to be unique.
                    items(vm.platformPlaylists, key = { it.id }) { playlist ->
                        PlatformPlaylistRow(playlist, onClick = {
                            vm.openPlatformPlaylist(playlist, source)
                        })
                    }
                }
            }
            else -> CenterHint(false, "还没有歌单")
        }
    }
}

@Composable
private fun PlatformPlaylistRow(playlist: PlatformApi.UserPlaylist, onClick: () -> Unit) {
    // Padding comes after clickable, so the padded area is part of the touch target.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(start = 20.dp, top = 8.dp, end = 16.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        CoverBox(playlist.cover, 56.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A liked playlist gets a small accent-colored heart before its name and a
                // matching prefix in the subtitle.
                if (playlist.isLiked) {
                    Icon(
                        Icons.Filled.Favorite, contentDescription = null,
                        modifier = Modifier.size(14.dp), tint = Palette.accent
                    )
                    Spacer(Modifier.width(5.dp))
                }
                // A blank name falls back to a placeholder, and a single line with an ellipsis
                // keeps long names from wrapping.
                Text(
                    playlist.name.ifBlank { "未知歌单" },
                    color = Palette.textPrimary, fontSize = 14.5.sp, fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis, maxLines = 1
                )
            }
            Spacer(Modifier.height(3.dp))
            // For example, a liked playlist with 120 songs reads "我喜欢的音乐 · 120 首", and any other
            // playlist reads "120 首".
            Text(
                if (playlist.isLiked) "我喜欢的音乐 · " + playlist.songCount + " 首"
                else playlist.songCount.toString() + " 首",
                color = Palette.textMuted, fontSize = 11.5.sp
            )
        }
        // A trailing arrow with no content description, so it is decorative only.
        Icon(
            Icons.Rounded.KeyboardArrowRight, contentDescription = null,
            modifier = Modifier.size(20.dp), tint = Palette.textMuted
        )
    }
}
