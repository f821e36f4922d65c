/*
 * Builds the account profile screen and keeps all of its form state in remembered Compose state:
 * an avatar picker, read-only account details, two collapsible panels for changing the password
 * and the email, and a logout button. Every state holder is created before the early return for a
 * missing user. The action objects receive the holders themselves rather than their values, which
 * lets them read the typed input and write the shared message and success flag shown under the
 * avatar. compressAvatar turns an image Uri into a small JPEG data URI, and decodeDataUri turns
 * such a string back into a Bitmap for display.
 */
package com.brasatia.music.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** 账户资料页：头像（压缩上传）+ 改密码 + 改邮箱（验证码）+ 退出登录。 */
@Composable
fun ProfileScreen(vm: MusicViewModel, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val user = vm.user
    // A null message hides the status line under the avatar. Any non-null text is shown there
    // until a panel header is tapped, which resets it to null.
    val msgState = remember { mutableStateOf<String?>(null) }
    var msg by msgState
    // Only picks the colour of the status line: accent2 when true, accent when false.
    val okState = remember { mutableStateOf(true) }
    var ok by okState
    // 当前打开的折叠面板：0=无 1=密码 2=邮箱
    val panelState = remember { mutableIntStateOf(0) }
    var panel by panelState
    // 改密码
    val oldPwdState = remember { mutableStateOf("") }
    var oldPwd by oldPwdState
    val newPwdState = remember { mutableStateOf("") }
    var newPwd by newPwdState
    val newPwd2State = remember { mutableStateOf("") }
    var newPwd2 by newPwd2State
    // 改邮箱
    val newEmailState = remember { mutableStateOf("") }
    var newEmail by newEmailState
    val emailCodeState = remember { mutableStateOf("") }
    var emailCode by emailCodeState
    // 发送验证码冷却计时
    val cooldownState = remember { mutableIntStateOf(0) }
    var cooldown by cooldownState
    val sendingState = remember { mutableStateOf(false) }
    var sending by sendingState

    // The effect is keyed on cooldown, so each decrement restarts it. Once the value is set above
    // zero it drops by one per second and stops at zero. For example, 3 becomes 2, then 1, then 0
    // over about three seconds.
    LaunchedEffect(cooldown) {
        if (cooldown > 0) {
            kotlinx.coroutines.delay(1000)
            cooldown--
        }
    }
    // This scope belongs to this composition. Coroutines launched from click and picker callbacks
    // are tied to the screen staying on display.
    val scope = rememberCoroutineScope()
    // The launcher must be registered on every composition, which is why it comes before the user
    // check. A cancelled pick delivers a null Uri and is ignored.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // The upload action is built with the picked Uri and the state holders, then invoked at
        // once inside a coroutine.
        scope.launch { ProfileScreenPickerUpload(vm, ctx, uri, okState, msgState)() }
    }

    // Every remembered value above sits before this return, so the typed input survives a
    // composition where the user is briefly null. LaunchedEffect(Unit) calls onBack only once
    // while this branch stays composed.
    if (user == null) {
        // 未登录时回上一页
        LaunchedEffect(Unit) { onBack() }
        return
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(Palette.bg)
            .statusBarsPadding(),
    ) {
        // 顶栏
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 8.dp, top = 6.dp, end = 20.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has no content description, so the button relies on its position to be
            // understood.
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
            }
            Text("账户资料", color = Palette.textPrimary, fontSize = 18.sp, fontWeight = SemiBold)
        }

        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 22.dp)
                .navigationBarsPadding(),
        ) {
            Spacer(Modifier.height(10.dp))

            // 头像 + 更换按钮 + 恢复默认
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                // A 96dp circle with a gradient fill. The gradient shows behind the user's initial
                // when there is no decodable avatar. Taps are disabled while the view model
                // reports profileBusy, which stops a second pick from starting during an upload.
                Box(
                    Modifier
                        .size(96.dp)
                        .clip(CircleShape)
                        .background(Brush.linearGradient(listOf(Palette.accent, Palette.accent2)))
                        .clickable(enabled = !vm.profileBusy) {
                            picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    AvatarContent(user)
                    // A translucent overlay with a small spinner covers the avatar while the view
                    // model is busy.
                    if (vm.profileBusy) {
                        Box(
                        Modifier.fillMaxSize().background(Palette.bg.copy(alpha = 0.55f)),
                        contentAlignment = Alignment.Center,
                    ) {
                            androidx.compose.material3.CircularProgressIndicator(
                                modifier = Modifier.size(20.dp),
                                color = Palette.textPrimary,
                                strokeWidth = 2.dp,
                            )
                        }
                    }
                }
                Spacer(Modifier.height(10.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "更换头像",
                        color = Palette.accent,
                        fontSize = 13.sp,
                        fontWeight = Medium,
                        modifier = Modifier
                            .clip(RoundedCornerShape(14.dp))
                            .background(Palette.card)
                            .clickable(enabled = !vm.profileBusy) {
                                picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                            }
                            .padding(horizontal = 14.dp, vertical = 7.dp),
                    )
                    // 有自定义头像时才显示“恢复默认”。
                    if (user.avatar.isNotBlank()) {
                        Spacer(Modifier.width(10.dp))
                        Text(
                            "恢复默认",
                            color = Palette.textMuted,
                            fontSize = 13.sp,
                            modifier = Modifier
                                .clip(RoundedCornerShape(14.dp))
                                .background(Palette.card)
                                .clickable(enabled = !vm.profileBusy) {
                                    // Clearing goes through an action object that receives the
                                    // same ok and message holders as the upload, so its result
                                    // appears in the same status line.
                                    scope.launch { ClearAvatarAction(vm, okState, msgState)() }
                                }
                                .padding(horizontal = 14.dp, vertical = 7.dp),
                        )
                    }
                }
            }
            // The shared message state feeds one status line for every action on the screen, with
            // the colour chosen by ok.
            msg?.let {
                Spacer(Modifier.height(14.dp))
                Text(it, color = if (ok) Palette.accent2 else Palette.accent, fontSize = 12.sp, lineHeight = 17.sp)
            }

            Spacer(Modifier.height(18.dp))

            // 用户名 / 邮箱 / ID 卡片
            CardBox {
                InfoRow("用户名", user.username)
                DividerLine()
                // An empty or whitespace-only email shows a fallback label instead of a blank
                // value.
                InfoRow("邮箱", user.email.ifBlank { "未绑定" })
                DividerLine()
                InfoRow("账号 ID", "${user.id}")
            }

            Spacer(Modifier.height(14.dp))

            // 修改密码（折叠）
            CardBox {
                // Tapping the open panel's header closes it (1 → 0). Tapping it while the email
                // panel is open switches over (2 → 1). Either way the status message is cleared,
                // so text from one panel never shows under the other.
                PanelHeader("修改密码", panel == 1) { panel = if (panel == 1) 0 else 1; msg = null }
                if (panel == 1) {
                    Spacer(Modifier.height(10.dp))
                    PwdField("原密码", oldPwd) { oldPwd = it }
                    Spacer(Modifier.height(9.dp))
                    PwdField("新密码（至少 8 位）", newPwd) { newPwd = it }
                    Spacer(Modifier.height(9.dp))
                    PwdField("确认新密码", newPwd2) { newPwd2 = it }
                    Spacer(Modifier.height(12.dp))
                    // Passes the state holders for the three password fields, the panel and the
                    // status, so the action can read the input and update these states. The button
                    // is disabled while profileBusy is set.
                    ActionButton("保存新密码", vm.profileBusy) {
                        ChangePasswordAction(scope, oldPwdState, newPwdState, okState, msgState, newPwd2State, vm, panelState)()
                    }
                }
            }

            Spacer(Modifier.height(14.dp))

            // 修改邮箱（折叠）
            CardBox {
                // Uses the same toggle scheme with value 2. Opening this panel closes the password
                // panel, because panel holds only one value.
                PanelHeader("修改邮箱", panel == 2) { panel = if (panel == 2) 0 else 2; msg = null }
                if (panel == 2) {
                    Spacer(Modifier.height(10.dp))
                    PwdField("新邮箱", newEmail, password = false) { newEmail = it }   // password=false：邮箱是文本
                    Spacer(Modifier.height(9.dp))
                    // 验证码（带发送按钮）
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(
                            Modifier
                                .weight(1f)
                                .clip(RoundedCornerShape(11.dp))
                                .background(Palette.cardHigh)
                                .padding(horizontal = 14.dp, vertical = 12.dp),
                        ) {
                            // A separate field using the number keyboard. PwdField only chooses
                            // between the password and email keyboards.
                            BasicTextField(
                                value = emailCode,
                                onValueChange = { emailCode = it },
                                modifier = Modifier.fillMaxWidth(),
                                textStyle = TextStyle(color = Palette.textPrimary, fontSize = 14.sp),
                                keyboardOptions = KeyboardOptions(
                                    keyboardType = KeyboardType.Number,
                                    imeAction = ImeAction.Done,
                                ),
                                singleLine = true,
                                cursorBrush = SolidColor(Palette.accent),
                                decorationBox = { inner ->
                                    if (emailCode.isEmpty()) {
                                        Text("验证码", color = Palette.textMuted, fontSize = 13.sp)
                                    }
                                    inner()
                                },
                            )
                        }
                        Spacer(Modifier.width(9.dp))
                        Box(
                            Modifier
                                .clip(RoundedCornerShape(11.dp))
                                .background(Palette.cardHigh)
                                .clickable(enabled = !sending && cooldown <= 0) {
                                    // The request action gets the sending and cooldown holders
                                    // along with the new email. The button is only clickable when
                                    // nothing is being sent and the cooldown has reached zero.
                                    RequestEmailCodeAction(scope, newEmailState, okState, msgState, sendingState, vm, cooldownState)()
                                }
                                .padding(horizontal = 13.dp, vertical = 12.dp),
                        ) {
                            // The label shows sending text first, then the remaining seconds, for
                            // example "42s", and otherwise the request label. Both the busy and
                            // the cooldown states use the muted colour.
                            Text(
                                when {
                                    sending -> "发送中"
                                    cooldown > 0 -> "${cooldown}s"
                                    else -> "获取"
                                },
                                color = if (cooldown > 0 || sending) Palette.textMuted else Palette.accent,
                                fontSize = 12.5.sp,
                            )
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                    // Confirmation passes both the email and code holders plus the panel holder,
                    // so the action can read the input and update the panel and the status.
                    ActionButton("确认更换邮箱", vm.profileBusy) {
                        ProfileScreenConfirmEmail(scope, newEmailState, emailCodeState, okState, msgState, vm, panelState)()
                    }
                }
            }

            Spacer(Modifier.height(14.dp))

            // Logout calls the view model directly, with no confirmation step. This tap is not
            // disabled by profileBusy.
            Box(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(Palette.card)
                    .clickable { vm.logout() }
                    .padding(vertical = 14.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text("退出登录", color = Palette.accent, fontSize = 14.sp, fontWeight = Medium)
            }
            Spacer(Modifier.height(26.dp))
        }
    }
}

/**
 * Shows the decoded avatar image when the user's avatar string is a data:image URI that decodes.
 * In every other case, including a blank string or a failed decode, it shows the user's initial.
 */
@Composable
private fun AvatarContent(user: com.brasatia.music.data.XhUser) {
    val avatar = user.avatar
    // Keyed on the avatar string, so the Base64 decode runs again only when that string changes,
    // not on every recomposition.
    val bmp = remember(avatar) {
        if (avatar.startsWith("data:image")) decodeDataUri(avatar) else null
    }
    if (bmp != null) {
        androidx.compose.foundation.Image(
            bitmap = bmp.asImageBitmap(),
            contentDescription = "头像",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
    } else {
        Text(user.initial, color = Palette.textPrimary, fontSize = 34.sp, fontWeight = Bold)
    }
}

/**
 * A full-width rounded card. Its content lambda runs in ColumnScope, so the children stack
 * vertically and can use column modifiers.
 */
@Composable
private fun CardBox(content: @Composable androidx.compose.foundation.layout.ColumnScope.() -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Palette.card)
            .padding(14.dp),
        content = content,
    )
}

/**
 * Shows a label on the left and a value on the right in a single row.
 */
@Composable
private fun InfoRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 9.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = Palette.textMuted, fontSize = 12.5.sp)
        // The weighted spacer takes up all the leftover width, which pushes the value to the right
        // edge whatever the label's length.
        Spacer(Modifier.weight(1f))
        // 简单左对齐 + 右推
        Text(value, color = Palette.textPrimary, fontSize = 13.5.sp)
    }
}

@Composable
private fun DividerLine() {
    Box(
        Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(Palette.divider),
    )
}

/**
 * A header row that is clickable across its full width. Its right-hand text reads as a collapse or
 * an edit prompt depending on expanded.
 */
@Composable
private fun PanelHeader(title: String, expanded: Boolean, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, color = Palette.textPrimary, fontSize = 13.5.sp, fontWeight = Medium)
        Spacer(Modifier.weight(1f))
        Text(if (expanded) "收起" else "修改", color = Palette.accent, fontSize = 12.5.sp)
    }
}

/**
 * A single-line rounded text field. With password true (the default) the text is masked and the
 * password keyboard is used. With false the text is shown as typed and the email keyboard is used.
 * The placeholder is only drawn while the value is empty.
 */
@Composable
private fun PwdField(placeholder: String, value: String, password: Boolean = true, onChange: (String) -> Unit) {
    Box(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(11.dp))
            .background(Palette.cardHigh)
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        BasicTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(color = Palette.textPrimary, fontSize = 14.sp),
            keyboardOptions = KeyboardOptions(
                keyboardType = if (password) KeyboardType.Password else KeyboardType.Email,
                imeAction = ImeAction.Done,
            ),
            singleLine = true,
            visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
            cursorBrush = SolidColor(Palette.accent),
            decorationBox = { inner ->
                if (value.isEmpty()) {
                    Text(placeholder, color = Palette.textMuted, fontSize = 13.sp)
                }
                inner()
            },
        )
    }
}

/**
 * A full-width accent button. While busy it ignores clicks and shows a spinner instead of its
 * text.
 */
@Composable
private fun ActionButton(text: String, busy: Boolean, onClick: () -> Unit) {
    Box(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Palette.accent)
            .clickable(enabled = !busy, onClick = onClick)
            .padding(vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        if (busy) {
            androidx.compose.material3.CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = Palette.textPrimary,
                strokeWidth = 2.dp,
            )
        } else {
            Text(text, color = Palette.textPrimary, fontSize = 13.5.sp, fontWeight = SemiBold)
        }
    }
}

/** 把相册选到的图片压缩成 data:image/jpeg;base64,...（≤256px, JPEG q≈0.82）。 */
fun compressAvatar(ctx: android.content.Context, uri: Uri): String? {
    // Returns null if the resolver gives no stream, if BitmapFactory cannot decode the data
    // (decodeStream returns null), or if opening or reading the stream throws.
    val src = try {
        ctx.contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it)
        }
    } catch (e: Exception) {
        null
    } ?: return null
    return try {
        val w = src.width
        val h = src.height
        // The scale is capped at 1, so images are only ever shrunk, with the aspect ratio kept.
        // For example, 1024×768 gives min(0.25, 0.333, 1) = 0.25, which is 256×192. A 100×50 image
        // keeps scale 1.
        val scale = minOf(256f / w, 256f / h, 1f)
        // The lower bound of 1 guards very thin images. For example, 4000×10 gives scale 0.064, so
        // 10 × 0.064 = 0.64 truncates to 0 and is raised to 1.
        val nw = (w * scale).toInt().coerceAtLeast(1)
        val nh = (h * scale).toInt().coerceAtLeast(1)
        val scaled = Bitmap.createScaledBitmap(src, nw, nh, true)
        val os = java.io.ByteArrayOutputStream()
        // JPEG quality ≈ 0.82
        scaled.compress(Bitmap.CompressFormat.JPEG, 82, os)
        // createScaledBitmap can return the source bitmap itself when the size is unchanged. The
        // identity check stops the same bitmap from being recycled twice.
        if (scaled !== src) scaled.recycle()
        // NO_WRAP keeps the Base64 text free of line breaks, so the result is a single-line data
        // URI.
        src.recycle()
        "data:image/jpeg;base64," + Base64.encodeToString(os.toByteArray(), Base64.NO_WRAP)
    } catch (e: Exception) {
        null
    }
}

/** 解码 data-URI 头像为 Bitmap。 */
private fun decodeDataUri(s: String): Bitmap? {
    return try {
        // Everything after the first comma is taken as the Base64 payload. A string with no comma
        // yields null.
        val comma = s.indexOf(',')
        if (comma < 0) return null
        val b64 = s.substring(comma + 1)
        // Invalid Base64 throws IllegalArgumentException, which the catch turns into null.
        val bytes = Base64.decode(b64, Base64.DEFAULT)
        // Returns null when the bytes are not an image BitmapFactory can decode, and the caller
        // then falls back to the initial.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    } catch (e: Exception) {
        null
    }
}
