/*
 * Suspending action that asks the view model to clear the avatar, then copies the returned success
 * flag and message into the form state.
 */
package com.brasatia.music.ui

import androidx.compose.runtime.MutableState

internal class ClearAvatarAction(
    private val vm: MusicViewModel,
    private val okDelegate: MutableState<Boolean>,
    private val msgDelegate: MutableState<String?>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        val (success, info) = vm.clearAvatar()
        okDelegate.value = success
        msgDelegate.value = info
    }
}
