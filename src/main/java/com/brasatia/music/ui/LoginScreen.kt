/*
 * Login and registration screen that keeps all form state in local Compose state and calls
 * MusicViewModel for sending email codes, logging in and registering. A graphic captcha is fetched
 * through AccountApi on entry, when the mode switches, and whenever capKey is bumped. The same
 * captcha text serves both modes. After each email-code send, and after each failed login or
 * registration, the typed captcha is cleared and a new image is loaded. A separate effect keyed on
 * cooldown counts the email-code resend timer down once per second. The private Field, CodeField
 * and CaptchaField composables only render inputs and report edits back through callbacks.
 */
package com.brasatia.music.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brasatia.music.data.AccountApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 登录 / 注册。进入时拉图形验证码；账号密码登录与邮箱注册共用同一套验证码。
 * 登录用「用户名或邮箱」+ 密码；注册用「用户名 / 邮箱 / 邮箱验证码 / 密码」+ 图形验证码。
 * 登录或注册成功调 [onBack] 返回。
 */
@Composable
fun LoginScreen(vm: MusicViewModel, onBack: () -> Unit) {
    // Chooses which form is shown, and it also decides the captcha scene that the fetch effect is
    // keyed on.
    var register by remember { mutableStateOf(false) }

    // 登录字段
    var account by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }

    // 注册字段
    var username by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var emailCode by remember { mutableStateOf("") }
    var regPwd by remember { mutableStateOf("") }

    // Shared by both modes; it is cleared by reloadCaptcha and by the mode toggle, so an old
    // answer never carries over to a new image.
    var captcha by remember { mutableStateOf("") }
    // Shown in the accent colour; submissions and mode switches reset it together with tip before
    // doing anything else.
    var err by remember { mutableStateOf<String?>(null) }
    // Shown in the accent2 colour; it holds the server's success message for the code send, or the
    // follow-up hint after registration.
    var tip by remember { mutableStateOf<String?>(null) }

    var capImg by remember { mutableStateOf<ImageBitmap?>(null) }
    var capLoading by remember { mutableStateOf(false) }
    // Has no meaning of its own and is only a LaunchedEffect key: incrementing it restarts the
    // captcha fetch even when the scene is unchanged.
    var capKey by remember { mutableIntStateOf(0) }
    // Seconds left before another email code may be requested; 0 or less makes the send button
    // clickable in CodeField.
    var cooldown by remember { mutableIntStateOf(0) }
    var sending by remember { mutableStateOf(false) }

    val scope = rememberCoroutineScope()
    val focus = LocalFocusManager.current

    // Because the scene is part of the effect key, toggling register discards the running fetch
    // and requests a captcha for the new scene.
    val scene = if (register) "register" else "login"
    // 切换登录/注册 scene，或点刷新自增 capKey，都会重新拉取图形验证码
    LaunchedEffect(scene, capKey) {
        // The old image is dropped first so that CaptchaField falls through to its spinner branch
        // while the request runs.
        capImg = null
        capLoading = true
        val bytes = AccountApi.captcha(scene)
        // If the bytes are null, or BitmapFactory cannot decode them, capImg stays null; with
        // capLoading then false, the box shows the retry text.
        capImg = bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }?.asImageBitmap()
        capLoading = false
    }
    // 邮箱验证码倒计时
    LaunchedEffect(cooldown) {
        // Each decrement changes the key and relaunches this effect, so setting 60 gives a chain
        // of about 60 one-second steps that stops at 0. Any outside change cancels the pending
        // delay and restarts the count from the new value.
        if (cooldown > 0) {
            delay(1000)
            cooldown--
        }
    }

    // Clearing the text and bumping the key go together, because a new image makes the typed
    // answer useless.
    fun reloadCaptcha() {
        captcha = ""
        capKey++
    }

    // Both checks return early without setting sending, so a validation error leaves the button
    // enabled.
    fun sendCode() {
        if (email.isBlank()) {
            err = "请先填写邮箱"
            return
        }
        if (captcha.isBlank()) {
            err = "请先输入图形验证码，再获取邮箱验证码"
            return
        }
        focus.clearFocus()
        err = null
        tip = null
        sending = true
        // While this runs, sending keeps CodeField's button disabled and shows its in-progress
        // label.
        scope.launch {
            try {
                tip = vm.sendEmailCode(email, captcha)
                // Set only on success, so after a failure the user can ask again at once once a
                // new captcha is entered.
                cooldown = 60
            } catch (e: Exception) {
                // Any exception from the view model is turned into the error line; the fixed text
                // is used when the exception has no message.
                err = e.message ?: "发送失败"
            } finally {
                sending = false
                // Runs on both outcomes, so after every send attempt the next login, registration
                // or send needs a freshly typed captcha.
                reloadCaptcha()
            }
        }
    }

    // vm.login reports the result by its return value: null means success, and any other value is
    // the error text to show.
    fun submitLogin() {
        if (account.isBlank() || password.isBlank()) {
            err = "请填写账号和密码"
            return
        }
        if (captcha.isBlank()) {
            err = "请输入图形验证码"
            return
        }
        focus.clearFocus()
        err = null
        tip = null
        scope.launch {
            val e = vm.login(account, password, captcha)
            if (e == null) onBack() else {
                err = e
                reloadCaptcha()
            }
        }
    }

    fun submitRegister() {
        if (username.isBlank() || email.isBlank() || regPwd.isBlank()) {
            err = "请填写用户名、邮箱和密码"
            return
        }
        if (emailCode.isBlank()) {
            err = "请填写邮箱验证码"
            return
        }
        if (captcha.isBlank()) {
            err = "请输入图形验证码"
            return
        }
        focus.clearFocus()
        err = null
        tip = null
        scope.launch {
            // The Boolean decides between leaving the screen and showing msg; msg is used only on
            // failure.
            val (ok, msg) = vm.register(username, email, regPwd, emailCode, captcha)
            if (ok) {
                onBack()
            } else {
                // 提示需要验证时切回登录页
                if (msg.contains("验证")) {
                    // Setting register to false changes the scene key, and reloadCaptcha bumps
                    // capKey, so the login form appears with a cleared, refetched captcha.
                    tip = "$msg，验证完成后直接登录即可"
                    register = false
                } else {
                    err = msg
                }
                reloadCaptcha()
            }
        }
    }

    Column(Modifier.fillMaxSize().background(Palette.bg).statusBarsPadding()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 8.dp, top = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Leaves the screen through the same callback used after a successful login or
            // registration; nothing typed is saved.
            IconButton(onClick = onBack) {
                Icon(Icons.Filled.ArrowBack, contentDescription = null, tint = Palette.textPrimary)
            }
        }
        // Scrolling plus imePadding keeps the lower fields and the submit button reachable while
        // the soft keyboard is open.
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).imePadding()
                .padding(horizontal = 26.dp).navigationBarsPadding(),
        ) {
            Spacer(Modifier.height(10.dp))
            Text(
                if (register) "创建星海账户" else "登录星海",
                color = Palette.textPrimary, fontSize = 25.sp, fontWeight = SemiBold,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                if (register) "用户名 + 邮箱验证，注册后多端同步收藏"
                else "用用户名或邮箱登录，同步你的收藏列表",
                color = Palette.textMuted, fontSize = 12.5.sp,
            )
            Spacer(Modifier.height(24.dp))

            // Only the active mode's fields are composed, but the other mode's values stay in
            // state and reappear when the user switches back.
            if (!register) {
                Field("用户名或邮箱", account, false, KeyboardType.Text) { account = it }
                Spacer(Modifier.height(12.dp))
                Field("密码", password, true, KeyboardType.Password) { password = it }
            } else {
                Field("用户名（3-20 位，中英文数字）", username, false, KeyboardType.Text) { username = it }
                Spacer(Modifier.height(12.dp))
                Field("邮箱（用于验证和找回密码）", email, false, KeyboardType.Email) { email = it }
                Spacer(Modifier.height(12.dp))
                // Passes the local sendCode function; CodeField decides whether a tap may call it
                // from cooldown and sending.
                CodeField("邮箱验证码", emailCode, cooldown, sending, ::sendCode) { emailCode = it }
                Spacer(Modifier.height(12.dp))
                Field("密码（至少 8 位，不能纯数字）", regPwd, true, KeyboardType.Password) { regPwd = it }
            }

            Spacer(Modifier.height(12.dp))
            // One captcha row serves both modes; tapping the image calls reloadCaptcha, which
            // clears the text and refetches.
            CaptchaField(captcha, capImg, capLoading, { captcha = it }, { reloadCaptcha() })

            if (err != null) {
                Spacer(Modifier.height(12.dp))
                // err is a delegated var, so Kotlin cannot smart-cast it after the null check,
                // hence the assertion.
                Text(err!!, color = Palette.accent, fontSize = 12.sp, lineHeight = 17.sp)
            }
            if (tip != null) {
                Spacer(Modifier.height(12.dp))
                Text(tip!!, color = Palette.accent2, fontSize = 12.sp, lineHeight = 17.sp)
            }

            Spacer(Modifier.height(22.dp))
            // Taps are ignored while vm.accountBusy is set, and the label is swapped for a
            // spinner, so a login or registration cannot be started twice from here.
            Box(
                modifier = Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp)).background(Palette.accent)
                    .clickable(enabled = !vm.accountBusy) { if (register) submitRegister() else submitLogin() }
                    .padding(vertical = 14.dp),
                contentAlignment = Alignment.Center,
            ) {
                if (vm.accountBusy) {
                    CircularProgressIndicator(Modifier.size(20.dp), color = Palette.textPrimary, strokeWidth = 2.dp)
                } else {
                    Text(
                        if (register) "注册" else "登录",
                        color = Palette.textPrimary, fontSize = 14.5.sp, fontWeight = SemiBold,
                    )
                }
            }

            Spacer(Modifier.height(16.dp))
            // 登录 / 注册来回切换
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    if (register) "已有账户？" else "还没有账户？",
                    color = Palette.textMuted, fontSize = 12.5.sp,
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    if (register) "去登录" else "去注册",
                    modifier = Modifier.clickable {
                        // Clearing captcha here pairs with the scene change, which fetches a new
                        // image; cooldown is left running across switches.
                        register = !register
                        err = null
                        tip = null
                        captcha = ""
                    },
                    color = Palette.accent, fontSize = 12.5.sp, fontWeight = Medium,
                )
            }

            Spacer(Modifier.height(24.dp))
            Text(
                "账户与网页端通用，注册后可在任意设备同步收藏。\n忘记密码可在网页端用邮箱重置。",
                color = Palette.textMuted, fontSize = 11.sp, lineHeight = 17.sp,
            )
            Spacer(Modifier.height(24.dp))
        }
    }
}

// 图形验证码：输入框 + 验证码图（点击刷新）
@Composable
private fun CaptchaField(
    value: String,
    img: ImageBitmap?,
    loading: Boolean,
    onChange: (String) -> Unit,
    onRefresh: () -> Unit,
) {
    // The text box takes the remaining width, and the image box has a fixed size of 112 by 48 dp.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier.weight(1f).clip(RoundedCornerShape(13.dp))
                .background(Palette.card).padding(horizontal = 16.dp, vertical = 14.dp),
        ) {
            BasicTextField(
                value = value,
                onValueChange = onChange,
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(color = Palette.textPrimary, fontSize = 14.sp),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text, imeAction = ImeAction.Done),
                singleLine = true,
                cursorBrush = SolidColor(Palette.accent),
                decorationBox = { inner ->
                    if (value.isEmpty()) Text("图形验证码", color = Palette.textMuted, fontSize = 13.5.sp)
                    inner()
                },
            )
        }
        Spacer(Modifier.width(10.dp))
        Box(
            modifier = Modifier.width(112.dp).height(48.dp)
                .clip(RoundedCornerShape(11.dp))
                .background(Palette.cardHigh)
                .clickable { onRefresh() },
            contentAlignment = Alignment.Center,
        ) {
            // Branch order matters: an image wins over the spinner, and the retry text appears
            // only when there is no image and nothing is loading. The box stays clickable in every
            // state.
            if (img != null) {
                Image(
                    bitmap = img,
                    contentDescription = "验证码，点击刷新",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.FillBounds,
                )
            } else if (loading) {
                CircularProgressIndicator(Modifier.size(16.dp), color = Palette.textMuted, strokeWidth = 2.dp)
            } else {
                Text("点击重试", color = Palette.textMuted, fontSize = 11.sp)
            }
        }
    }
}

// 邮箱验证码输入框 + 获取按钮（冷却中或发送中不可点）
@Composable
private fun CodeField(
    placeholder: String,
    value: String,
    cooldown: Int,
    sending: Boolean,
    onSend: () -> Unit,
    onChange: (String) -> Unit,
) {
    // The numeric keyboard and the Next action suit a short code typed before the password field.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier.weight(1f).clip(RoundedCornerShape(13.dp))
                .background(Palette.card).padding(horizontal = 16.dp, vertical = 14.dp),
        ) {
            BasicTextField(
                value = value,
                onValueChange = onChange,
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(color = Palette.textPrimary, fontSize = 14.sp),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
                singleLine = true,
                cursorBrush = SolidColor(Palette.accent),
                decorationBox = { inner ->
                    if (value.isEmpty()) Text(placeholder, color = Palette.textMuted, fontSize = 13.5.sp)
                    inner()
                },
            )
        }
        Spacer(Modifier.width(10.dp))
        // Both conditions must hold: a running countdown or an in-flight send disables the button
        // and dims its colours.
        val canSend = cooldown <= 0 && !sending
        Box(
            modifier = Modifier.clip(RoundedCornerShape(13.dp))
                .background(if (canSend) Palette.cardHigh else Palette.card)
                .clickable(enabled = canSend) { onSend() }
                .padding(horizontal = 14.dp, vertical = 14.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Label priority is sending, then countdown, then the idle label; for example,
            // cooldown 42 with no send in flight shows "42s".
            Text(
                if (sending) "发送中" else if (cooldown > 0) "${cooldown}s" else "获取",
                color = if (canSend) Palette.accent else Palette.textMuted,
                fontSize = 13.sp, fontWeight = Medium,
            )
        }
    }
}

/**
 * Single-line input used for the account, username, email and password fields: password masks the
 * text with PasswordVisualTransformation, the placeholder is drawn in the decoration box only
 * while value is empty, and the IME action is always Next.
 */
@Composable
private fun Field(
    placeholder: String,
    value: String,
    password: Boolean,
    keyboardType: KeyboardType,
    onChange: (String) -> Unit,
) {
    Box(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(13.dp))
            .background(Palette.card).padding(horizontal = 16.dp, vertical = 14.dp),
    ) {
        BasicTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(color = Palette.textPrimary, fontSize = 14.sp),
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = ImeAction.Next),
            singleLine = true,
            visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
            cursorBrush = SolidColor(Palette.accent),
            decorationBox = { inner ->
                if (value.isEmpty()) Text(placeholder, color = Palette.textMuted, fontSize = 13.5.sp)
                inner()
            },
        )
    }
}
