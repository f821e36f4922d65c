/*
 * Input callback that writes each typed value into the shared new-password state.
 */
package com.brasatia.music.ui

import androidx.compose.runtime.MutableState

private class SetNewPwdAction(private val newPwdDelegate: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        newPwdDelegate.value = it
    }
}
