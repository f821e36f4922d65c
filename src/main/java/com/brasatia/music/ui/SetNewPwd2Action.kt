/*
 * Input callback that writes each typed value into the new-password confirmation state.
 */
package com.brasatia.music.ui

import androidx.compose.runtime.MutableState

private class SetNewPwd2Action(private val newPwd2Delegate: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        newPwd2Delegate.value = it
    }
}
