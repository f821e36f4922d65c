/*
 * Builds the app's root UI from the view model's state. The home screen is always drawn at the
 * bottom, and an animated overlay above it is chosen by model.screen. Sheets and dialogs appear
 * whenever their matching model fields are non-null. Error and toast messages are shown once and
 * then cleared. Back and dismiss actions call back into the model, so navigation and sheet
 * visibility live entirely in the model.
 */
package com.brasatia.music

import android.widget.Toast
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import com.brasatia.music.ui.CkImportSheet
import com.brasatia.music.ui.DebugLogScreen
import com.brasatia.music.ui.DownloadHistoryScreen
import com.brasatia.music.ui.FavTargetSheet
import com.brasatia.music.ui.FavoritesScreen
import com.brasatia.music.ui.HistoryScreen
import com.brasatia.music.ui.HomeScreen
import com.brasatia.music.ui.LocalBlockScreen
import com.brasatia.music.ui.LocalMusicScreen
import com.brasatia.music.ui.LoginScreen
import com.brasatia.music.ui.LyricScreen
import com.brasatia.music.ui.MusicViewModel
import com.brasatia.music.ui.Palette
import com.brasatia.music.ui.PlatformLibraryScreen
import com.brasatia.music.ui.PlatformLoginScreen
import com.brasatia.music.ui.PlaylistScreen
import com.brasatia.music.ui.PrivacyScreen
import com.brasatia.music.ui.ProfileScreen
import com.brasatia.music.ui.Screen
import com.brasatia.music.ui.SearchScreen
import com.brasatia.music.ui.SettingsScreen
import com.brasatia.music.ui.SongMenuSheet
import com.brasatia.music.ui.UpdateDialog

/**
 * The opt-in is needed because ModalBottomSheet and rememberModalBottomSheetState are experimental
 * Material3 APIs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppRoot(model: MusicViewModel) {
    val context = LocalContext.current
    
    // 显示 toast 错误提示
    LaunchedEffect(model.error) {
        // The effect restarts whenever model.error changes, and it does nothing while the value is
        // null.
        model.error?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            // Clearing the error sets the key back to null, so a later error with the same text is
            // still a change and shows again.
            model.clearError()
        }
    }
    
    // 显示 toast 提示消息
    LaunchedEffect(model.toast) {
        model.toast?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            // Toast messages follow the same show-then-clear rule as errors, so each message is
            // shown once.
            model.clearToast()
        }
    }
    
    // Children of a Box draw in order, so the overlay Box declared after HomeScreen sits on top of
    // it.
    Box(Modifier.fillMaxSize()) {
        // 首页始终留在底层, 其他面板叠在它上面
        HomeScreen(model, onOpenSettings = { model.go(Screen.SETTINGS) })

        // 非 HOME 面板时吞掉所有触摸事件, 不让点击穿透到底下的首页
        val surfaceBlock = if (model.screen != Screen.HOME) {
            // Any pointerInput makes this Box a hit target, so touches stop here instead of
            // reaching the home screen beneath. The loop only awaits events and never ends, and
            // the Unit key keeps one handler alive while this modifier is attached.
            Modifier.pointerInput(Unit) { awaitPointerEventScope { while (true) awaitPointerEvent() } }
        } else Modifier
        // When the screen is HOME, surfaceBlock is the empty Modifier, so touches fall through to
        // HomeScreen. The transitions below size their slides from the content's height: with a
        // 1200 px tall panel, entering search starts 200 px low (it / 6), and leaving the player
        // slides in from a full 1200 px.
        Box(Modifier.fillMaxSize().then(surfaceBlock)) {
            // HOME 对应空的透明 Box, 让底下的首页露出来
            AnimatedContent(
                targetState = model.screen,
                transitionSpec = {
                    when {
                        // 进出搜索页: 竖向滑动 + 淡入淡出
                        initialState == Screen.SEARCH || targetState == Screen.SEARCH ->
                            (slideInVertically(tween(260)) { it / 6 } + fadeIn(tween(240))) togetherWith
                                    (slideOutVertically(tween(260)) { it / 8 } + fadeOut(tween(200)))
                        // 离开播放页
                        initialState == Screen.PLAYER ->
                            (slideInVertically(tween(320)) { it } + fadeIn(tween(220))) togetherWith
                                    (fadeOut(tween(90)))
                        // 进入播放页: 只做淡入淡出
                        targetState == Screen.PLAYER ->
                            (fadeIn(tween(180))) togetherWith (fadeOut(tween(90)))
                        else ->
                            (fadeIn(tween(220))) togetherWith (fadeOut(tween(180)))
                    }
                },
                label = "screen"
            ) { s ->
                when (s) {
                    // The empty Box lets the animation fade other panels out to reveal the home
                    // screen drawn underneath.
                    Screen.HOME -> Box(Modifier.fillMaxSize())
                    Screen.SEARCH -> SearchScreen(model)
                    // The player panel closes through onClose rather than onBack, but it still
                    // pops with model.back().
                    Screen.PLAYER -> LyricScreen(model, onClose = { model.back() })
                    Screen.SETTINGS -> SettingsScreen(model, onBack = { model.back() })
                    Screen.LOGIN -> LoginScreen(model, onBack = { model.back() })
                    Screen.FAVORITES -> FavoritesScreen(model, onBack = { model.back() })
                    Screen.PROFILE -> ProfileScreen(model, onBack = { model.back() })
                    Screen.HISTORY -> HistoryScreen(model, onBack = { model.back() })
                    Screen.PLAYLIST -> PlaylistScreen(model, onBack = { model.back() })
                    Screen.PLATFORM_LOGIN -> PlatformLoginScreen(model, onBack = { model.back() })
                    Screen.PLATFORM_LIBRARY -> PlatformLibraryScreen(model, onBack = { model.back() })
                    Screen.LOCAL_MUSIC -> LocalMusicScreen(model, onBack = { model.back() })
                    Screen.LOCAL_BLOCK -> LocalBlockScreen(model, onBack = { model.back() })
                    Screen.DOWNLOAD_HISTORY -> DownloadHistoryScreen(model, onBack = { model.back() })
                    Screen.DEBUG_LOG -> DebugLogScreen(model, onBack = { model.back() })
                    // The privacy screen gets no model, only the back callback.
                    Screen.PRIVACY -> PrivacyScreen(onBack = { model.back() })
                }
            }
        }
    }
    // UpdateDialog sits outside the screen switch, so it is composed whatever panel is showing.
    UpdateDialog(model)
    // The song menu exists only while menuSong is non-null, and closeSongMenu is its dismiss path.
    model.menuSong?.let { SongMenuSheet(model, it) { model.closeSongMenu() } }
    // The favourites target sheet follows the same rule, keyed on favTargetSong.
    model.favTargetSong?.let { s ->
        FavTargetSheet(model, s) { model.dismissFavTarget() }
    }
    // cookie 粘贴导入弹窗
    model.ckImportSource?.let { src ->
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        // sheetState is remembered only while ckImportSource is non-null, so each reopening starts
        // with a fresh state. skipPartiallyExpanded makes the sheet open fully rather than
        // stopping halfway.
        ModalBottomSheet(
            onDismissRequest = { model.dismissCkImport() },
            sheetState = sheetState,
            containerColor = Palette.bgElevated
        ) {
            // onDismiss always closes the sheet. A failed import leaves it open.
            CkImportSheet(
                initialSource = src,
                submitting = false,
                onDismiss = { model.dismissCkImport() },
                // 导入成功才关闭弹窗
                onImport = { source, raw ->
                    if (model.importCookie(source, raw)) model.dismissCkImport()
                }
            )
        }
    }
}
