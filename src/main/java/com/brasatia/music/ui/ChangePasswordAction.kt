/*
 * Checks the password-change form held in shared Compose state and, when it passes, submits it
 * through the view model on the given scope. The checks run in a fixed order: a blank old or new
 * password, then a new password that differs from its confirmation, then a new password under 8
 * characters. The first check that fails sets the failure flag and a message, and stops there.
 */
package com.brasatia.music.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ChangePasswordAction(
    private val scope: CoroutineScope,
    private val oldPwdDelegate: MutableState<String>,
    private val newPwdDelegate: MutableState<String>,
    private val okDelegate: MutableState<Boolean>,
    private val msgDelegate: MutableState<String?>,
    private val newPwd2Delegate: MutableState<String>,
    private val vm: MusicViewModel,
    private val panelDelegate: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        if (oldPwdDelegate.value.isBlank() || newPwdDelegate.value.isBlank()) {
            okDelegate.value = false
            msgDelegate.value = "请填写完整"
            return
        }
        if (newPwdDelegate.value != newPwd2Delegate.value) {
            okDelegate.value = false
            msgDelegate.value = "两次输入的新密码不一致"
            return
        }
        if (newPwdDelegate.value.length < 8) {
            okDelegate.value = false
            msgDelegate.value = "新密码至少 8 位"
            return
        }
        scope.launch {
            // The field values are read when the coroutine runs. On success, all three fields are
            // cleared and the panel index returns to 0.
            val (success, info) = vm.changePassword(oldPwdDelegate.value, newPwdDelegate.value)
            okDelegate.value = success
            msgDelegate.value = info
            if (success) {
                oldPwdDelegate.value = ""
                newPwdDelegate.value = ""
                newPwd2Delegate.value = ""
                panelDelegate.intValue = 0
            }
        }
    }
}
