/*
 * Input callback that writes each typed value into the shared new-email state.
 */
package com.brasatia.music.ui

import androidx.compose.runtime.MutableState

private class SetNewEmailAction(private val newEmailDelegate: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        newEmailDelegate.value = it
    }
}
