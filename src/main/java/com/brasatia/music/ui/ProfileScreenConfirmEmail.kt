/*
 * Runs the confirm step of an email change as a no-argument callback. It checks both fields
 * locally, then calls the view model inside a coroutine and writes the outcome into Compose state
 * that it shares with the caller.
 */
package com.brasatia.music.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ProfileScreenConfirmEmail(
    private val scope: CoroutineScope,
    private val newEmailDelegate: MutableState<String>,
    private val emailCodeDelegate: MutableState<String>,
    private val okDelegate: MutableState<Boolean>,
    private val msgDelegate: MutableState<String?>,
    private val vm: MusicViewModel,
    private val panelDelegate: MutableIntState,
) : () -> Unit {
    /**
     * Property delegation reads and writes the caller's MutableState objects, so each assignment
     * here recomposes the screen that owns them.
     */
    private var newEmail by newEmailDelegate
    private var emailCode by emailCodeDelegate
    private var ok by okDelegate
    private var msg by msgDelegate
    private var panel by panelDelegate

    override fun invoke() {
        // Blank input is rejected before any coroutine is launched, so vm.confirmEmailChange only
        // ever receives non-blank values.
        if (newEmail.isBlank() || emailCode.isBlank()) {
            ok = false
            msg = "请填写新邮箱和验证码"
            return
        }
        scope.launch {
            val (success, message) = vm.confirmEmailChange(newEmail, emailCode)
            ok = success
            msg = message
            // On failure the typed email and code are kept so the user can retry.
            if (success) {
                newEmail = ""
                emailCode = ""
                // back to the first panel
                panel = 0
            }
        }
    }
}
