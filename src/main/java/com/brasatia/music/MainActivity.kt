package com.brasatia.music

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import com.brasatia.music.external.ExternalAccessPolicy
import com.brasatia.music.external.FavoriteBridge
import com.brasatia.music.ui.MusicViewModel
import com.brasatia.music.ui.Palette
import com.brasatia.music.ui.Screen
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /**
     * Obtained through viewModels(), so the same instance outlives configuration changes and is
     * shared by the UI and the intent handlers.
     */
    private val vm: MusicViewModel by viewModels()

    /** Android 13+ 通知权限。 */
    private val notifPerm = registerForActivityResult(ActivityResultContracts.RequestPermission()) { _ -> }

    private fun askNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            // runCatching discards any exception thrown by launch, so a failed request never
            // interrupts onCreate.
            runCatching { notifPerm.launch(Manifest.permission.POST_NOTIFICATIONS) }
        }
    }

    private fun confirmFavorite(uri: Uri) {
        // These placeholders and defaults are for display only; doFavorite re-reads the raw
        // parameters, so FavoriteBridge receives the original null or blank values rather than
        // these strings.
        val platform = uri.getQueryParameter("platform").orEmpty().ifBlank { "（未填）" }
        val id = uri.getQueryParameter("id").orEmpty().ifBlank { "（未填）" }
        val action = uri.getQueryParameter("action").orEmpty().ifBlank { "toggle" }
        val target = uri.getQueryParameter("target").orEmpty().ifBlank { "both" }
        AlertDialog.Builder(this)
            .setTitle("允许第三方收藏？")
            .setMessage(
                "当前系统无法识别发起调用的应用。\n\n" +
                    "平台：$platform\n歌曲 ID：$id\n动作：$action\n写入：$target\n\n" +
                    "允许后会用你已登录的星海账号和平台账号执行；不认识这次调用请点「拒绝」。"
            )
            .setPositiveButton("允许本次") { _, _ -> doFavorite(uri) }
            .setNegativeButton("拒绝", null)
            .show()
    }

    /**
     * 收藏逻辑在 [FavoriteBridge];
     * 这里只负责读 URI 参数 + 包装 scope + Toast。
     */
    private fun doFavorite(uri: Uri) {
        // Runs in lifecycleScope, which is cancelled when the activity is destroyed, so the work
        // and its toast may not complete if the activity ends first.
        lifecycleScope.launch {
            val structured = FavoriteBridge.set(
                ctx       = this@MainActivity,
                platform  = uri.getQueryParameter("platform"),
                id        = uri.getQueryParameter("id"),
                action    = uri.getQueryParameter("action"),
                target    = uri.getQueryParameter("target"),
                name      = uri.getQueryParameter("name"),
                artist    = uri.getQueryParameter("artist"),
                album     = uri.getQueryParameter("album"),
                cover     = uri.getQueryParameter("cover"),
                durationMs= uri.getQueryParameter("durationMs")?.toLongOrNull() ?: 0L,
            )
            Toast.makeText(this@MainActivity,
                FavoriteBridge.describe(structured),
                Toast.LENGTH_LONG).show()
        }
    }

    private fun handleFavorite(uri: Uri) {
        // launchedFromPackage exists only from API 34; on older versions the caller is always
        // null.
        val caller = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            launchedFromPackage
        } else {
            null
        }
        // With no caller, listOfNotNull yields an empty list, and the policy decides on that
        // alone.
        val decision = ExternalAccessPolicy.check(this, listOfNotNull(caller))
        if (decision.allowed) {
            doFavorite(uri)
            return
        }
        // 无法识别发起方时不直接拒绝,改为用户明确确认后本次放行。
        if (caller == null) {
            confirmFavorite(uri)
        } else {
            // A caller that was identified but rejected gets the policy's reason and no dialog.
            Toast.makeText(this, decision.reason, Toast.LENGTH_LONG).show()
        }
    }

    /** 处理外部 intent:ACTION_VIEW 音频文件,以及 brasatia://favorite 与 brasatia://play。 */
    private fun handleIntent(intent: Intent) {
        val uri = intent.data ?: return
        // The audio check runs before the scheme checks, so any ACTION_VIEW intent judged to be
        // audio is played and never reaches the brasatia handling.
        if (intent.action == Intent.ACTION_VIEW && isAudioUri(intent, uri)) {
            vm.playExternalAudio(uri); return
        }
        // The scheme and host comparisons ignore case, and any other host under this scheme is
        // silently dropped.
        if ("brasatia".equals(uri.scheme, ignoreCase = true)) {
            if ("favorite".equals(uri.host, ignoreCase = true)) {
                handleFavorite(uri)
                return
            }
            if ("play".equals(uri.host, ignoreCase = true)) {
                val platform = uri.getQueryParameter("platform").orEmpty()
                val quality  = uri.getQueryParameter("quality")
                val id       = uri.getQueryParameter("id").orEmpty()
                if (platform.isNotBlank() && id.isNotBlank()) {
                    // A false return is reported as an unrecognised platform.
                    if (!vm.playExternal(platform, quality, id)) {
                        Toast.makeText(this, "不认识的平台：$platform", Toast.LENGTH_LONG).show()
                    }
                } else {
                    Toast.makeText(this, "外部调用缺少参数：platform / id", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun isAudioUri(intent: Intent, uri: Uri): Boolean {
        val type = intent.type.orEmpty()
        if (type.startsWith("audio/") || type == "application/ogg" || type == "application/x-flac") return true
        // For an opaque URI the path is null, so the whole URI string is searched instead.
        val path = (uri.path ?: uri.toString()).lowercase()
        return listOf(".mp3", ".flac", ".m4a", ".aac", ".wav", ".ogg", ".wma", ".ape", ".opus")
            .any { path.contains(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        askNotificationPermission()
        // 内容铺到状态栏与导航条后面(沉浸)。
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Resolved before setContent so that Palette already holds the right colours when
        // composition first reads them.
        val mode = vm.prefs.themeMode            // light / dark,其它跟随系统
        val dark = when (mode) {
            "dark" -> true
            "light" -> false
            else -> (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES
        }
        Palette.apply(dark)
        setContent {
            // Re-evaluated during composition from LocalConfiguration, so a recomposition under a
            // different night mode picks up the new value.
            val dark = when (vm.prefs.themeMode) {
                "dark" -> true
                "light" -> false
                else -> (LocalConfiguration.current.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                    Configuration.UI_MODE_NIGHT_YES
            }
            // 切换亮/暗即重算调色板并翻转状态栏图标颜色(浅底→深图标,深底→浅图标)
            SideEffect {
                Palette.apply(dark)
                // Light status and navigation bar appearance means dark icons, hence the negation
                // of dark.
                WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = !dark
                WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightNavigationBars = !dark
            }
            // Both branches fill the same roles from Palette; the choice of base scheme affects
            // only the colour roles left unset.
            val colors = if (dark) {
                darkColorScheme(
                    primary = Palette.accent,
                    onPrimary = Palette.textPrimary,
                    background = Palette.bg,
                    onBackground = Palette.textPrimary,
                    surface = Palette.bg,
                    onSurface = Palette.textPrimary,
                )
            } else {
                lightColorScheme(
                    primary = Palette.accent,
                    onPrimary = Palette.textPrimary,
                    background = Palette.bg,
                    onBackground = Palette.textPrimary,
                    surface = Palette.bg,
                    onSurface = Palette.textPrimary,
                )
            }
            MaterialTheme(colorScheme = colors) {
                Surface(Modifier.fillMaxSize(), color = Palette.bg) {
                    // Every screen receives the same view model instance, so UI state and intent
                    // handling share one source.
                    AppRoot(vm)
                }
            }
        }
        // This handles the launch intent. Intents delivered later to a reused instance arrive
        // through onNewIntent.
        // An activity recreated after a configuration change keeps that intent: it is not handled again.
        if (savedInstanceState == null) handleIntent(intent)
    }

    // 返回:不在首页时回退一级,在首页才交给系统
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Uses the view model's own navigation stack, so leaving the app happens only from
        // Screen.HOME.
        if (vm.screen != Screen.HOME) vm.back() else super.onBackPressed()
    }

    override fun onNewIntent(intent: android.content.Intent) {
        // setIntent replaces the stored intent, so later reads of intent return this one rather
        // than the original launch intent.
        super.onNewIntent(intent); setIntent(intent); handleIntent(intent)
    }
}
