/*
 * Input callback that writes each typed value into the shared old-password state.
 */
package com.brasatia.music.ui

import androidx.compose.runtime.MutableState

private class SetOldPwdAction(private val oldPwdDelegate: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        oldPwdDelegate.value = it
    }
}
