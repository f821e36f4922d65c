/*
 * Input callback that writes each typed value into the shared email-code state.
 */
package com.brasatia.music.ui

import androidx.compose.runtime.MutableState

private class SetEmailCodeAction(private val emailCodeDelegate: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        emailCodeDelegate.value = it
    }
}
