/*
 * Shows the songs found on the device through MusicViewModel, but only after the app holds the
 * audio read permission for the running Android version. On first composition the screen checks
 * that permission. If it is held, the screen starts a load; if not, it asks the user once, and the
 * launcher's result callback rechecks and loads. The header shows counts plus block-bin and
 * refresh actions. The body picks a permission prompt, scan spinner, empty notice or song list
 * from the view model's state.
 */
package com.brasatia.music.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat

/** 本地音乐 —— 媒体库扫描，权限不足时请求授权。 */
@Composable
fun LocalMusicScreen(vm: MusicViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    // Remembered, so this is read only on first composition; a permission change made elsewhere is
    // seen only when the launcher returns or the screen is recreated.
    var granted by remember { mutableStateOf(hasAudioPermission(context)) }
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        // Ignores the per-permission result map and rechecks with the same helper used at startup,
        // so both paths decide identically.
        granted = hasAudioPermission(context)
        if (granted) vm.loadLocalMusic()
    }
    // Set before launching so the automatic request is not repeated while this screen stays
    // composed.
    var askedOnce by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        if (granted) vm.loadLocalMusic()
        else if (!askedOnce) {
            askedOnce = true
            // Any exception from launching is swallowed; granted then stays false, so the body
            // falls back to the manual prompt.
            runCatching { launcher.launch(requestedPermissions()) }
        }
    }

    Column(
        Modifier.fillMaxSize().background(Palette.bg, RectangleShape)
            .statusBarsPadding().navigationBarsPadding()
    ) {
        Row(
            Modifier.fillMaxWidth().padding(start = 8.dp, end = 16.dp, top = 6.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) { ToolbarIcon(ToolbarIcon.Back) }
            Column(Modifier.weight(1f)) {
                Text("本地音乐", color = Palette.textPrimary, fontSize = 18.sp)
                // Counts are shown only once permission is held; before that the subtitle explains
                // what is missing.
                Text(
                    if (granted) "${vm.localSongs.size} 首 · 已屏蔽 ${vm.localBlocked.size} 条"
                    else "需要读取媒体权限",
                    color = Palette.textMuted, fontSize = 11.sp
                )
            }
            if (granted) {
                IconButton(onClick = { vm.openLocalBlock() }) {
                    ToolbarIcon(ToolbarIcon.Block,
                        contentDescription = "屏蔽回收站")
                }
                // The only load here that passes force = true; the startup and post-grant loads
                // use the default.
                IconButton(onClick = { vm.loadLocalMusic(force = true) }) {
                    ToolbarIcon(ToolbarIcon.Refresh, contentDescription = "刷新")
                }
            }
        }
        when {
            // Branch order matters: permission first, then loading, so an empty list during a scan
            // shows the spinner rather than the no-music notice.
            !granted -> PermissionHint { launcher.launch(requestedPermissions()) }
            vm.localLoading -> CenterHint(loading = true, text = "正在扫描本地音乐…")
            vm.localSongs.isEmpty() -> CenterHint(loading = false, text = "没有找到本地音乐")
            else -> LazyColumn(contentPadding = PaddingValues(start = 12.dp, top = 4.dp, end = 12.dp, bottom = 5.dp)) {
                // Song ids serve as lazy-list keys and must be unique within localSongs, because
                // Compose rejects duplicate keys.
                items(vm.localSongs, key = { it.id }) { song ->
                    val playing = vm.current?.id == song.id && vm.current?.source == song.source
                    // Local rows carry no favourite state, and their favourite toggle does
                    // nothing.
                    SongRow(
                        song, active = playing,
                        loading = playing && vm.preparing,
                        favLevel = FavLevel.NONE,
                        onClick = { vm.playLocal(song) },
                        onToggleFav = {},
                        onMore = { vm.openSongMenu(song) }
                    )
                }
            }
        }
    }
}

/**
 * Full-screen centred prompt whose pill button calls onGrant; the caller wires it to request the
 * permission again, with no once-only guard.
 */
@Composable
private fun PermissionHint(onGrant: () -> Unit) {
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("读取本机音乐需要媒体权限", color = Palette.textSecondary, fontSize = 14.sp)
        Spacer(Modifier.height(12.dp))
        Row(
            Modifier
                .clip(RoundedCornerShape(20.dp))
                .background(Palette.accent, RectangleShape)
                .clickable { onGrant() }
                .padding(horizontal = 18.dp, vertical = 9.dp)
        ) { Text("授予权限", color = Palette.textPrimary, fontSize = 13.sp) }
    }
}

internal fun hasAudioPermission(context: Context): Boolean {
    // API 33 and later check the narrower READ_MEDIA_AUDIO, earlier versions check
    // READ_EXTERNAL_STORAGE; this matches requestedPermissions, so the checked permission is the
    // one requested.
    val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_AUDIO
                     else Manifest.permission.READ_EXTERNAL_STORAGE
    return ContextCompat.checkSelfPermission(context, permission) ==
        PackageManager.PERMISSION_GRANTED
}

/** Android 13 起使用细分的音频权限，之前使用外部存储读取权限。 */
private fun requestedPermissions(): Array<String> =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) arrayOf(Manifest.permission.READ_MEDIA_AUDIO)
    else arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
