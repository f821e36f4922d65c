/*
 * Asks the view model to send a verification code to the new email held in shared state, and
 * rejects blank input with a failure message. The sending flag is raised before the launch and
 * lowered in the finally block, so it resets even if the call throws.
 */
package com.brasatia.music.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RequestEmailCodeAction(
    private val scope: CoroutineScope,
    private val newEmailDelegate: MutableState<String>,
    private val okDelegate: MutableState<Boolean>,
    private val msgDelegate: MutableState<String?>,
    private val sendingDelegate: MutableState<Boolean>,
    private val vm: MusicViewModel,
    private val cooldownDelegate: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        if (newEmailDelegate.value.isBlank()) {
            okDelegate.value = false
            msgDelegate.value = "请先填新邮箱"
            return
        }
        sendingDelegate.value = true
        scope.launch {
            try {
                val (success, info) = vm.requestEmailChange(newEmailDelegate.value)
                okDelegate.value = success
                msgDelegate.value = info
                // Only a successful request starts the cooldown, which is set to 60.
                if (success) cooldownDelegate.intValue = 60
            } finally {
                sendingDelegate.value = false
            }
        }
    }
}
