/*
 * Wraps a text field's inner content and draws a muted hint for a six-digit code before it. The
 * hint shows only while the code state is empty, so it disappears once anything is typed.
 */
package com.brasatia.music.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

private class EmailCodeSlot(private val emailCodeDelegate: MutableState<String>) : @Composable (@Composable () -> Unit) -> Unit {
    @Composable
    override fun invoke(inner: @Composable () -> Unit) {
        if (emailCodeDelegate.value.isEmpty()) {
            Text("6 位验证码", color = Palette.textMuted, fontSize = 13.sp)
        }
        inner()
    }
}
