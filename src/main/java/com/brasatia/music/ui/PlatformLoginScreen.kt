/*
 * Shows a login page for one music source, taken from vm.platformLoginSource with WY as the
 * fallback. WY and QQ load a desktop web login page in a WebView, KG shows a phone and SMS-code
 * panel with optional QR login, and QS only offers pasting a cookie. For the web sources, a
 * polling effect reads cookies every 1.5 s but only updates the hint. The finish button runs
 * tryFinish, which gathers cookies twice, checks them with hasAccount and isReady, and hands them
 * to vm.finishPlatformLogin. gatherCookie merges the CookieManager cookies for a fixed
 * per-platform URL list with key/value pairs that GATHER_JS scrapes from the page's cookie and
 * storage. The KG widgets only render vm's kg* state and call its kg methods, and the bottom sheet
 * imports a pasted cookie through vm.importCookie.
 */
package com.brasatia.music.ui

import android.content.Context
import android.graphics.BitmapFactory
import android.util.Base64
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.brasatia.music.data.DebugLog
import com.brasatia.music.data.MusicSource
import com.brasatia.music.data.PlatformApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import org.json.JSONTokener
import kotlin.coroutines.resume

/**
 * 平台登录二级页（原生）。网易/QQ 用电脑版网页登录后收 Cookie；酷狗走手机号验证码，发不出短信时改用扫码；
 * 汽水没有网页登录，只能手动粘贴 CK。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlatformLoginScreen(vm: MusicViewModel, onBack: () -> Unit) {
    // A null platformLoginSource falls back to WY, so the screen then shows the WY web login.
    val source = vm.platformLoginSource ?: MusicSource.WY
    val scope = rememberCoroutineScope()
    // busy makes tryFinish ignore repeat taps, disables the finish button and makes the polling
    // loop skip its ticks, so the two never gather cookies at the same time.
    var busy by remember { mutableStateOf(false) }
    // Keyed on source, so a new source resets the message: KG starts with the SMS hint and every
    // other source starts with the web-login hint.
    var hint by remember(source) {
        mutableStateOf(
            when (source) {
                MusicSource.KG -> "输入手机号获取验证码即可登录；发不出短信时可用下方扫码登录"
                else -> "在下方网页登录完成后，点底部「我已登录，完成」保存；App 不会自动抓取 CK"
            },
        )
    }
    // Set by the AndroidView factory and cleared on dispose; it stays null for QS and KG, where no
    // WebView is built, and callers then fall back to CookieManager alone.
    var webView by remember { mutableStateOf<WebView?>(null) }
    // Controls the manual-paste sheet; the source effect sets it to true at once for QS, since QS
    // has no other way to log in.
    var ckSheet by remember { mutableStateOf(false) }

    // 点「我已登录，完成」：采集 Cookie 并校验，通过后交给 vm 保存
    fun tryFinish() {
        // Every failure branch below resets busy; on success busy stays true, so the button keeps
        // showing its saving state.
        if (busy) return
        busy = true
        hint = "正在确认登录态并校验凭证…"
        scope.launch {
            // The WebView is passed as a lambda so that each of the two reads in
            // gatherCookieSettled, 1.2 s apart, sees the view current at that moment.
            val cookie = gatherCookieSettled(source) { webView }
            if (cookie.isBlank()) {
                busy = false
                hint = "还没拿到 Cookie，请先在网页里登录"
                return@launch
            }
            // Checked before the plain readiness test so the more specific hint wins: for WY,
            // isReady equals hasAccount, so only QQ can land here, when qqUin finds an account but
            // qqCredsComplete is false.
            if (hasAccount(source, cookie) && !isReady(source, cookie)) {
                busy = false
                hint = "已识别到账号，但网页没下发 token —— 点下面「手动粘贴 CK」补一次就能用"
                return@launch
            }
            // For KG and QS hasAccount is always false, so any cookie from those sources stops
            // here.
            if (!isReady(source, cookie)) {
                busy = false
                hint = "还没检测到登录态，请完成登录后再点下面的按钮"
                return@launch
            }
            // A false result keeps the user on the page with vm.toast, or a fallback text when
            // toast is null, appended to the failure message.
            val ok = vm.finishPlatformLogin(source, cookie)
            if (!ok) {
                busy = false
                hint = "登录态校验没通过：" + (vm.toast ?: "请重新登录，或用「手动粘贴 CK」导入最新 Cookie")
            }
        }
    }

    // 网页登录源定时轮询 Cookie；检测到账号只更新提示，不自动保存
    LaunchedEffect(source) {
        // Restarts whenever source changes. QS opens the paste sheet immediately and KG needs no
        // polling. Other sources poll every 1500 ms until the effect is cancelled, skipping ticks
        // while tryFinish is busy.
        when (source) {
            MusicSource.QS -> ckSheet = true
            MusicSource.KG -> Unit
            else -> {
                while (isActive) {
                    delay(1500)
                    if (busy) continue
                    // Reads the WebView held at this tick; before the factory has run it is null
                    // and only the CookieManager jar is checked.
                    val cookie = gatherCookie(source, webView)
                    if (hasAccount(source, cookie)) {
                        hint = "已检测到账号，点底部「我已登录，完成」保存（不会自动保存）"
                        // The loop ends at the first detected account, so the hint is set once and
                        // later polls do not overwrite messages from tryFinish.
                        break
                    }
                }
            }
        }
    }

    // Used both by the WebView factory and by the 「重开登录页」 link; WY and QQ each get their own login
    // page.
    val loginUrl = when (source) {
        MusicSource.WY -> "https://music.163.com/#/login"
        MusicSource.QQ -> "https://y.qq.com/n/ryqq/login"
        else -> "https://music.163.com/"
    }
    // Keyed on source, so the result of KgLoginDisposable is disposed and recreated whenever the
    // source changes.
    DisposableEffect(source) {
        KgLoginDisposable(source, vm)
    }

    Column(Modifier.fillMaxSize().background(Palette.bg).statusBarsPadding().navigationBarsPadding()) {
        Row(
            Modifier.fillMaxWidth().padding(start = 8.dp, top = 6.dp, end = 20.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.Filled.ArrowBack, contentDescription = null, tint = Palette.textPrimary)
            }
            Column(Modifier.weight(1f)) {
                Text("登录${source.short}", color = Palette.textPrimary, fontSize = 18.sp)
                Text(
                    if (source == MusicSource.KG) "手机号 / 扫码登录 · 凭据只存本机" else "电脑版网页 · 凭据只存本机",
                    color = Palette.textMuted, fontSize = 11.sp,
                )
            }
        }
        Text(hint, color = Palette.textMuted, fontSize = 11.5.sp, modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp))
        // The method line and reload link appear only for the web-login sources, WY and QQ.
        if (source != MusicSource.QS && source != MusicSource.KG) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    when (source) {
                        MusicSource.QQ -> "QQ：扫码 / 手机号+验证码 / 账号密码"
                        else -> "网易云：手机号+验证码 / 扫码 / 邮箱"
                    },
                    modifier = Modifier.weight(1f),
                    color = Palette.accent,
                    fontSize = 11.sp,
                )
                // Reloads the login page into the existing WebView, keeping its cookies; it does
                // nothing while webView is null.
                Text(
                    "重开登录页",
                    color = Palette.textMuted,
                    fontSize = 11.sp,
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .clickable { webView?.loadUrl(loginUrl) }
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                )
            }
        }
        // Picks the body: a paste prompt for QS, the phone panel for KG, and the WebView plus
        // finish button for every other source.
        when (source) {
            MusicSource.QS -> Box(
                Modifier.weight(1f).fillMaxWidth().padding(24.dp),
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("汽水没有网页版登录", color = Palette.textPrimary, fontSize = 14.sp)
                    Spacer(Modifier.height(10.dp))
                    Text(
                        "汽水（抖音音乐）不提供可用的电脑版登录页。\n在电脑浏览器登录后复制整段 Cookie，粘进来就行，内容只存本机。",
                        color = Palette.textMuted,
                        fontSize = 11.5.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = 17.sp,
                    )
                    Spacer(Modifier.height(16.dp))
                    Button(
                        onClick = { ckSheet = true },
                        colors = ButtonDefaults.buttonColors(containerColor = Palette.accent),
                    ) { Text("手动粘贴 CK") }
                }
            }
            MusicSource.KG -> KgPhonePanel(vm = vm)
            else -> {
                // The factory runs when the view is created and stores it in webView, which is how
                // tryFinish, the polling loop and the reload link reach it.
                AndroidView(
                    factory = { ctx ->
                        WebView(ctx).also { view ->
                            webView = view
                            view.settings.javaScriptEnabled = true
                            view.settings.domStorageEnabled = true
                            view.settings.databaseEnabled = true
                            // A desktop browser user-agent, matching the 电脑版网页 login this screen
                            // describes.
                            view.settings.userAgentString = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
                            view.settings.loadWithOverviewMode = true
                            view.settings.useWideViewPort = true
                            view.settings.builtInZoomControls = true
                            view.settings.displayZoomControls = false
                            // Popup windows are allowed, and scripts may open them without a user
                            // gesture; popup handling is left to PlatformLoginWebChromeClient.
                            view.settings.setSupportMultipleWindows(true)
                            view.settings.javaScriptCanOpenWindowsAutomatically = true
                            view.settings.setGeolocationEnabled(false)
                            view.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                            // Third-party cookies are accepted for this view so cookies set by
                            // other hosts during login also land in the shared CookieManager that
                            // readCookie queries.
                            CookieManager.getInstance().setAcceptCookie(true)
                            CookieManager.getInstance().setAcceptThirdPartyCookies(view, true)
                            CookieManager.getInstance().flush()
                            view.webChromeClient = PlatformLoginWebChromeClient()
                            // A plain WebViewClient makes the WebView load navigations itself
                            // instead of handing links to another app.
                            view.webViewClient = WebViewClient()
                            view.loadUrl(loginUrl)
                        }
                    },
                    modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 8.dp).clip(RoundedCornerShape(12.dp)),
                )
                // Disabled while busy; busy also swaps the label and adds a small spinner.
                Button(
                    onClick = { tryFinish() },
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    enabled = !busy,
                    colors = ButtonDefaults.buttonColors(containerColor = Palette.accent),
                ) {
                    if (busy) {
                        CircularProgressIndicator(modifier = Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
                        Spacer(Modifier.width(8.dp))
                    }
                    Text(if (busy) "正在保存登录态…" else "我已登录，完成")
                }
            }
        }
        // The manual paste entry is offered for every source except KG, which has its own panel.
        if (source != MusicSource.KG) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("网页登录走不通？", modifier = Modifier.weight(1f), color = Palette.textMuted, fontSize = 11.5.sp)
                Text(
                    "手动粘贴 CK",
                    color = Palette.accent,
                    fontSize = 12.sp,
                    modifier = Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .clickable { ckSheet = true }
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                )
            }
        }
    }

    if (ckSheet) {
        ModalBottomSheet(
            onDismissRequest = { ckSheet = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = Palette.bgElevated,
        ) {
            // Pre-fills the sheet with whatever cookies the jar already holds; any CookieManager
            // failure becomes an empty string.
            val initialCookie = runCatching { readCookie(source) }.getOrDefault("")
            // The import callback closes the sheet and leaves the screen only when vm.importCookie
            // returns true; on false the sheet stays open for another try.
            CkImportSheet(
                source,
                false,
                { ckSheet = false },
                { s, raw -> if (vm.importCookie(s, raw)) { ckSheet = false; onBack() } },
                initialCookie,
            )
        }
    }

    // Registered once for the screen's lifetime: the WebView is destroyed when the screen leaves
    // composition, and the state is cleared so nothing reaches the dead view.
    DisposableEffect(Unit) {
        onDispose {
            webView?.destroy()
            webView = null
        }
    }
}

// cookie 里能看出已登录的账号
private fun hasAccount(source: MusicSource, cookie: String): Boolean = when (source) {
    // WY counts as logged in when the cookie text contains a MUSIC_U= pair anywhere; QQ depends on
    // PlatformApi.qqUin finding a value; KG and QS always return false.
    MusicSource.WY -> cookie.contains("MUSIC_U=")
    MusicSource.QQ -> PlatformApi.qqUin(cookie).isNotBlank()
    else -> false
}

// 凭据齐全到可以保存
private fun isReady(source: MusicSource, cookie: String): Boolean = when (source) {
    // Only QQ needs more than an account, namely qqCredsComplete; for WY this equals hasAccount,
    // and KG and QS are never ready.
    MusicSource.QQ -> PlatformApi.qqCredsComplete(cookie)
    else -> hasAccount(source, cookie)
}

// 从系统 CookieManager 按平台的各个域分别读，合并成一串
private fun readCookie(source: MusicSource): String {
    // CookieManager returns the cookies that apply to each URL, so querying parent and subdomain
    // URLs separately gathers cookies set on different hosts; the QQ list is used only for QQ and
    // the WY list for every other source.
    val cm = CookieManager.getInstance()
    val wyUrls = listOf(
        "https://music.163.com/",
        "https://music.163.com/#/login",
        "https://interface.music.163.com/",
        "https://163.com/",
        "https://www.163.com/",
    )
    val qqUrls = listOf(
        "https://y.qq.com/", "https://c.y.qq.com/", "https://u.y.qq.com/",
        "https://music.qq.com/", "https://ptlogin2.qq.com/", "https://graph.qq.com/",
        "https://qq.com/",
    )
    // A URL whose lookup throws or returns null contributes an empty string, so one bad host does
    // not lose the others.
    val domainCookies = (if (source == MusicSource.QQ) qqUrls else wyUrls).map { url ->
        runCatching { cm.getCookie(url) }.getOrNull().orEmpty()
    }
    return PlatformApi.mergeCookies(domainCookies)
}

/** 采两次：先采一次，等 1.2 秒并 flush CookieManager 后再采一次，合并结果。 */
private suspend fun gatherCookieSettled(source: MusicSource, webView: () -> WebView?): String {
    // The second read after the 1.2 s wait and flush picks up cookies the page was still writing
    // during the first read; both results are merged, so a field seen only once is kept.
    val a = gatherCookie(source, webView())
    delay(1200)
    CookieManager.getInstance().flush()
    val b = gatherCookie(source, webView())
    return PlatformApi.mergeCookies(listOf(a, b))
}

/** 读系统 CookieManager；WebView 可用时再执行 GATHER_JS 收集页面里的登录字段并合并。 */
private suspend fun gatherCookie(source: MusicSource, webView: WebView?): String {
    // CookieManager is always read first, so a missing WebView, a script timeout or an unparsable
    // script result still returns the jar.
    val jar = readCookie(source)
    if (webView == null) return jar
    // 脚本最多等 1.6 秒
    val raw = withTimeoutOrNull(1600) {
        // The callback-based evaluateJavascript is wrapped as a suspension; on timeout
        // withTimeoutOrNull yields null, which becomes an empty string.
        suspendCancellableCoroutine<String?> { cont ->
            webView.evaluateJavascript(GATHER_JS) { value -> cont.resume(value) }
        }
    } ?: ""
    // evaluateJavascript hands back the JSON form of the script's result, so a null result arrives
    // as the text null and an empty string as two quote marks; both fall back to the jar.
    if (raw.isBlank() || raw == "null" || raw == "\"\"") return jar
    val scraped = runCatching {
        var text = raw.trim()
        // evaluateJavascript 可能返回一层 JSON 字符串，先解开
        if (text.startsWith("\"") && text.endsWith("\"")) {
            (JSONTokener(text).nextValue() as? String)?.let { text = it }
        }
        // Anything that is not a JSON object makes the constructor throw, and runCatching turns
        // that into an empty scrape. For example, {"uin":"o1","skey":"ab"} becomes "uin=o1;
        // skey=ab; ".
        val obj = JSONObject(text)
        buildString {
            val keys = obj.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                val v = obj.optString(k)
                // Blank keys and values are dropped; values containing ';' were already rejected
                // by the script, so each appended pair stays one cookie field.
                if (k.isNotBlank() && v.isNotBlank()) append(k).append('=').append(v).append("; ")
            }
        }
    }.getOrDefault("")
    if (scraped.isBlank()) return jar
    val merged = PlatformApi.mergeCookies(listOf(jar, scraped))
    // Only the field names are logged, never their values, under the KGCK tag whatever the source.
    val fieldNames = merged.split(';').map { it.substringBefore('=').trim() }.filter { it.isNotEmpty() }
    DebugLog.raw("KGCK", "gather fields=" + fieldNames.joinToString(","))
    return merged
}

// 从页面 cookie 与 local/sessionStorage 收集登录相关字段，返回 { key: value }
private const val GATHER_JS = """(function(){
  var out = {};
  var re = /(kugou|kugoo|userid|user_?id|token|tok|mid|kg_?mid|dfid|nick|avatar|pic|lx_|uin|euin|openid|unionid|secid|session|skey|p_skey|musickey|music_u|csrf|uid)/i;
  function emit(k, v){
    if (k && v != null) {
      var s = String(v);
      if (s.length > 0 && s.length < 4096 && s.indexOf(';') < 0) out[k] = s;
    }
  }
  function walk(o){
    try {
      if (o && typeof o === 'object') {
        for (var kk in o) {
          if (!Object.prototype.hasOwnProperty.call(o, kk)) continue;
          var vv = o[kk];
          if (vv && typeof vv === 'object') walk(vv);
          else if (re.test(kk)) emit(kk, vv);
        }
      }
    } catch(e){}
  }
  function store(st){
    try {
      for (var i = 0; i < st.length; i++) {
        var k = st.key(i); if (!k) continue;
        var raw = st.getItem(k); if (raw == null || raw === '') continue;
        if (re.test(k)) emit(k, raw);
        var t = String(raw).trim();
        if (t.charAt(0) === '{' || t.charAt(0) === '[') {
          try { walk(JSON.parse(t)); } catch(e){}
        }
      }
    } catch(e){}
  }
  try {
    (document.cookie || '').split(';').forEach(function(p){
      var i = p.indexOf('=');
      if (i > 0) emit(p.slice(0, i).trim(), p.slice(i + 1).trim());
    });
  } catch(e){}
  try { store(window.localStorage); } catch(e){}
  try { store(window.sessionStorage); } catch(e){}
  return out;
})()"""

// ============ 酷狗手机号登录 ============

/**
 * 手机号登录：发验证码 → 提交登录。需要官方验证时内嵌验证页；一个手机号绑定多个账号时列出来选；
 * 短信发不出时可展开扫码登录。
 */
@Composable
private fun KgPhonePanel(vm: MusicViewModel) {
    // The code is local to the panel, while the phone number lives in vm.kgPhone, so the phone
    // survives the panel leaving composition and the code does not.
    var code by remember { mutableStateOf("") }
    var showQr by remember { mutableStateOf(false) }
    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedContainerColor = Palette.card,
        unfocusedContainerColor = Palette.card,
        cursorColor = Palette.accent,
        focusedBorderColor = Palette.accent.copy(alpha = 0.6f),
        unfocusedBorderColor = Palette.divider,
    )
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 8.dp),
    ) {
        Text("酷狗手机号登录", color = Palette.textPrimary, fontSize = 15.sp)
        Spacer(Modifier.height(4.dp))
        Text("验证码由酷狗官方下发，登录后歌单和收藏都能直接读", color = Palette.textMuted, fontSize = 11.sp)
        Spacer(Modifier.height(14.dp))
        // 手机号
        OutlinedTextField(
            value = vm.kgPhone,
            onValueChange = { v ->
                vm.kgPhone = v.filter { it.isDigit() }.take(11)
            },
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(color = Palette.textPrimary, fontSize = 14.sp),
            placeholder = { Text("手机号") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone, imeAction = ImeAction.Next),
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
            colors = fieldColors,
        )
        Spacer(Modifier.height(10.dp))
        // 验证码 + 获取按钮
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Both inputs keep digits only and cut the text: the phone to 11 characters and the
            // code to 6. Pasted "12 34-56 78" becomes "12345678".
            OutlinedTextField(
                value = code,
                onValueChange = { v ->
                    code = v.filter { it.isDigit() }.take(6)
                },
                modifier = Modifier.weight(1f),
                textStyle = TextStyle(color = Palette.textPrimary, fontSize = 14.sp),
                placeholder = { Text("验证码") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                colors = fieldColors,
            )
            Spacer(Modifier.width(10.dp))
            // Sending is allowed only when no countdown is running and no request is in flight.
            val enabled = vm.kgCountdown == 0 && !vm.kgLoginBusy
            // The order of checks decides the label: 发送中 shows only while busy before any code was
            // sent, and a running countdown shows as seconds, for example 42 → "42s".
            val label = when {
                vm.kgLoginBusy && !vm.kgCodeSent -> "发送中"
                vm.kgCountdown > 0 -> "${vm.kgCountdown}s"
                vm.kgCodeSent -> "重新发送"
                else -> "获取验证码"
            }
            Text(
                label,
                color = if (enabled) Palette.accent else Palette.textMuted,
                fontSize = 12.sp,
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .clickable(enabled = enabled) { vm.kgSendCode() }
                    .background(Palette.accent.copy(alpha = 0.12f), RoundedCornerShape(10.dp))
                    .padding(horizontal = 12.dp, vertical = 12.dp),
            )
        }
        Spacer(Modifier.height(14.dp))
        // The first attempt passes an empty uid; the account rows below call the same method with
        // the uid the user picked.
        Button(
            onClick = { vm.kgLogin(code, "") },
            modifier = Modifier.fillMaxWidth(),
            enabled = !vm.kgLoginBusy,
            colors = ButtonDefaults.buttonColors(containerColor = Palette.accent),
        ) { Text(if (vm.kgLoginBusy) "处理中…" else "登录") }
        if (vm.kgLoginTip.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            Text(vm.kgLoginTip, color = Palette.textMuted, fontSize = 11.sp, lineHeight = 15.sp)
        }
        // Shown while vm.kgVerifyUrl is set; 我已完成 calls vm.dismissKgVerify, and what follows is up
        // to vm.
        vm.kgVerifyUrl?.let { verifyUrl ->
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "完成验证后回来点「我已完成」",
                    modifier = Modifier.weight(1f),
                    color = Palette.textSecondary,
                    fontSize = 11.5.sp,
                )
                Text(
                    "我已完成",
                    color = Palette.accent,
                    fontSize = 12.sp,
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .clickable { vm.dismissKgVerify() }
                        .background(Palette.accent.copy(alpha = 0.12f), RoundedCornerShape(8.dp))
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                )
            }
            Spacer(Modifier.height(8.dp))
            // The factory runs only once per key, so keying on verifyUrl builds a fresh WebView
            // whenever the URL changes instead of keeping the old page.
            key(verifyUrl) {
                AndroidView(
                    factory = { ctx -> createVerifyWebView(ctx, verifyUrl) },
                    modifier = Modifier.fillMaxWidth().height(360.dp).clip(RoundedCornerShape(12.dp)).background(Color.White),
                    // A view replaced by a new URL or removed with the panel is destroyed.
                    onRelease = { it.destroy() },
                )
            }
        }
        // 同一手机号绑定多个账号时选一个登录
        if (vm.kgAccounts.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            Text("该手机号绑定了 ${vm.kgAccounts.size} 个账号，选一个登录：", color = Palette.textSecondary, fontSize = 11.5.sp)
            Spacer(Modifier.height(6.dp))
            // Each row logs in with the code currently typed and that account's uid.
            vm.kgAccounts.forEach { acc ->
                Row(
                    Modifier.fillMaxWidth().padding(bottom = 6.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(Palette.card)
                        .clickable { vm.kgLogin(code, acc.uid) }
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A blank account name shows a generic label, while the uid is always printed.
                    Text(acc.name.ifBlank { "酷狗账号" }, modifier = Modifier.weight(1f), color = Palette.textPrimary, fontSize = 12.5.sp)
                    Text("UID ${acc.uid}", color = Palette.textMuted, fontSize = 11.sp)
                }
            }
        }
        Spacer(Modifier.height(14.dp))
        // 短信发不出时改用酷狗 App 扫码登录
        Text(
            if (showQr) "收起扫码登录" else "发不出短信？改用扫码登录",
            color = Palette.accent,
            fontSize = 11.5.sp,
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .clickable {
                    // QR login starts only when the card opens with no QR yet; reopening keeps the
                    // existing QR, and closing the card calls nothing on vm.
                    showQr = !showQr
                    if (showQr && vm.kgQr == null) vm.startKgQrLogin()
                }
                .padding(vertical = 6.dp),
        )
        if (showQr) {
            Spacer(Modifier.height(6.dp))
            KgQrCard(vm)
        }
        Spacer(Modifier.height(20.dp))
        Text("凭据只存本机，不上传服务器", color = Palette.textMuted, fontSize = 10.sp)
    }
}

/** 酷狗扫码登录卡片：二维码、扫码状态和「换一张」。 */
@Composable
private fun KgQrCard(vm: MusicViewModel) {
    val qr = vm.kgQr
    val state = vm.kgQrStatus
    // Decoded once per image string. substringAfter returns the whole string when "base64," is
    // absent, so both data-URL and bare base64 forms decode. Bad base64 or unrecognised bytes
    // leave the bitmap null.
    val bitmap = remember(qr?.image) {
        qr?.let {
            runCatching {
                val b64 = it.image.substringAfter("base64,", it.image)
                val bytes = Base64.decode(b64, Base64.DEFAULT)
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
            }.getOrNull()
        }
    }
    // Busy wins over status; the values 2, 4, 0 and -1 map to the texts below, and any other value
    // shows the scan prompt.
    val hint = when {
        vm.kgQrBusy -> "正在生成二维码…"
        state == 2 -> "已扫码，请在手机上点「确认登录」"
        state == 4 -> "登录成功，正在读取歌单…"
        state == 0 -> "二维码已过期"
        state == -1 -> "生成失败，检查网络后重试"
        else -> "用酷狗 App 扫一扫登录"
    }
    Row(
        Modifier.fillMaxWidth().padding(vertical = 6.dp).clip(RoundedCornerShape(14.dp)).background(Palette.card).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(104.dp).clip(RoundedCornerShape(10.dp)).background(Color.White),
            contentAlignment = Alignment.Center,
        ) {
            // Spinner while busy, then the QR image, then the expired notice for state 0; without
            // a bitmap, any other state shows 生成失败.
            when {
                vm.kgQrBusy -> CircularProgressIndicator(modifier = Modifier.size(22.dp), color = Palette.accent, strokeWidth = 2.dp)
                bitmap != null -> Image(bitmap = bitmap, contentDescription = "酷狗登录二维码", modifier = Modifier.fillMaxSize().padding(4.dp))
                state == 0 -> Text(
                    "已过期\n点右侧换一张",
                    color = Color(0xFF555555),
                    fontSize = 10.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 14.sp,
                )
                else -> Text("生成失败", color = Color(0xFF555555), fontSize = 10.sp)
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(hint, color = Palette.textPrimary, fontSize = 13.sp)
            Spacer(Modifier.height(4.dp))
            Text(
                "网页登录给的只是网页凭据，读不了歌单；扫码拿到的才是接口 token",
                color = Palette.textMuted,
                fontSize = 10.5.sp,
                lineHeight = 14.sp,
            )
            Spacer(Modifier.height(8.dp))
            // Calls startKgQrLogin again whatever the current state, the same call the card's
            // first opening makes.
            Text(
                "换一张",
                color = Palette.accent,
                fontSize = 11.sp,
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable { vm.startKgQrLogin() }
                    .background(Palette.accent.copy(alpha = 0.12f), RoundedCornerShape(8.dp))
                    .padding(horizontal = 12.dp, vertical = 6.dp),
            )
        }
    }
}

// 酷狗官方验证页的内嵌 WebView
private fun createVerifyWebView(context: Context, url: String): WebView {
    // Uses the same desktop user-agent and storage settings as the login WebView but without zoom
    // or popup settings; the caller's onRelease destroys it.
    val webView = WebView(context)
    webView.settings.javaScriptEnabled = true
    webView.settings.domStorageEnabled = true
    webView.settings.databaseEnabled = true
    webView.settings.userAgentString = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
    webView.settings.useWideViewPort = true
    webView.settings.loadWithOverviewMode = true
    webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
    // Third-party cookies are accepted so the verification page can set cookies for other hosts in
    // the same shared jar.
    CookieManager.getInstance().setAcceptCookie(true)
    CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
    webView.webViewClient = WebViewClient()
    webView.loadUrl(url)
    return webView
}
